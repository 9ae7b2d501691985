// Texture multiplied by the vertex colour.
precision mediump float;

uniform sampler2D textureUnit0;
uniform float alpha;

varying vec2 texCoord;
varying vec4 vertexColor;

void main() {
	vec4 col = texture2D(textureUnit0, texCoord) * vertexColor;
	gl_FragColor = vec4(col.rgb, col.a * alpha);
}

// Textured, unlit fragment shader: texture tinted by the object's additional colour.
precision mediump float;

uniform sampler2D textureUnit0;
uniform vec4 additionalColor;
uniform float alpha;

varying vec2 texCoord;

void main() {
	vec4 col = texture2D(textureUnit0, texCoord);
	gl_FragColor = vec4(col.rgb + additionalColor.rgb * col.rgb, col.a * alpha);
}

// Laser beam: beam texture, bright in the core and fading towards the edges.
precision mediump float;

uniform sampler2D textureUnit0;
uniform vec4 additionalColor;
uniform float alpha;

varying vec2 texCoord;

void main() {
	vec4 tex = texture2D(textureUnit0, texCoord);
	float core = 1.0 - abs(texCoord.y * 2.0 - 1.0);
	gl_FragColor = vec4(tex.rgb + additionalColor.rgb * core, tex.a * core * alpha);
}

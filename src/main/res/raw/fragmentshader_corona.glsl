// Corona glow: brightest at the rim, fading towards the centre.
precision mediump float;

uniform sampler2D textureUnit0;
uniform vec4 additionalColor;
uniform float alpha;

varying vec2 texCoord;
varying float facing;

void main() {
	vec4 tex = texture2D(textureUnit0, texCoord);
	float glow = pow(1.0 - facing, 2.0);
	gl_FragColor = vec4(tex.rgb + additionalColor.rgb * glow, tex.a * glow * alpha);
}

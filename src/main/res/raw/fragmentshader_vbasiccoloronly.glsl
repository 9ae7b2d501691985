// Vertex colour plus the object's additional colour, no texture.
precision mediump float;

uniform vec4 additionalColor;
uniform float alpha;

varying vec4 vertexColor;

void main() {
	gl_FragColor = vec4(clamp(vertexColor.rgb + additionalColor.rgb, 0.0, 1.0), vertexColor.a * alpha);
}

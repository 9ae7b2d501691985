// Untextured vertex shader: vertex colour only.
uniform mat4 modelViewProjectionMatrix;

attribute vec4 position;
attribute vec4 color;

varying vec4 vertexColor;

void main() {
	vertexColor = color;
	gl_Position = modelViewProjectionMatrix * position;
}

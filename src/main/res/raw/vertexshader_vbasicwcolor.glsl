// Textured, unlit vertex shader that passes the vertex colour on.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 textureMatrix;

attribute vec4 position;
attribute vec2 texture0;
attribute vec4 color;

varying vec2 texCoord;
varying vec4 vertexColor;

void main() {
	texCoord = (textureMatrix * vec4(texture0, 0.0, 1.0)).xy;
	vertexColor = color;
	gl_Position = modelViewProjectionMatrix * position;
}

// Textured, unlit vertex shader.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 textureMatrix;

attribute vec4 position;
attribute vec2 texture0;

varying vec2 texCoord;

void main() {
	texCoord = (textureMatrix * vec4(texture0, 0.0, 1.0)).xy;
	gl_Position = modelViewProjectionMatrix * position;
}

// Lit vertex shader: passes the eye-space normal and position for per-pixel lighting.
uniform mat4 modelViewMatrix;
uniform mat4 modelViewProjectionMatrix;
uniform mat4 textureMatrix;

attribute vec4 position;
attribute vec3 normal;
attribute vec2 texture0;

varying vec2 texCoord;
varying vec3 eyeNormal;
varying vec3 eyePos;

void main() {
	texCoord = (textureMatrix * vec4(texture0, 0.0, 1.0)).xy;
	eyeNormal = normalize((modelViewMatrix * vec4(normal, 0.0)).xyz);
	eyePos = (modelViewMatrix * position).xyz;
	gl_Position = modelViewProjectionMatrix * position;
}

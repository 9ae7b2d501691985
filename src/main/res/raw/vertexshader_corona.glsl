// Corona vertex shader: passes how much the surface faces the viewer.
uniform mat4 modelViewMatrix;
uniform mat4 modelViewProjectionMatrix;
uniform mat4 textureMatrix;

attribute vec4 position;
attribute vec3 normal;
attribute vec2 texture0;

varying vec2 texCoord;
varying float facing;

void main() {
	vec3 n = normalize((modelViewMatrix * vec4(normal, 0.0)).xyz);
	vec3 v = normalize(-(modelViewMatrix * position).xyz);
	facing = abs(dot(n, v));
	texCoord = (textureMatrix * vec4(texture0, 0.0, 1.0)).xy;
	gl_Position = modelViewProjectionMatrix * position;
}

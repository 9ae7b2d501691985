// Bump mapped vertex shader that passes the vertex colour on.
uniform mat4 modelViewMatrix;
uniform mat4 modelViewProjectionMatrix;
uniform mat4 textureMatrix;
uniform vec3 lightPositions[8];

attribute vec4 position;
attribute vec3 normal;
attribute vec4 tangent;
attribute vec2 texture0;
attribute vec4 color;

varying vec4 vertexColor;

varying vec2 texCoord;
varying vec3 lightDir;
varying vec3 viewDir;

void main() {
	vec3 n = normalize((modelViewMatrix * vec4(normal, 0.0)).xyz);
	vec3 t = normalize((modelViewMatrix * vec4(tangent.xyz, 0.0)).xyz);
	vec3 b = cross(n, t) * tangent.w;
	vec3 eyePos = (modelViewMatrix * position).xyz;
	vec3 l = lightPositions[0] - eyePos;
	vec3 v = -eyePos;
	// light and view directions in tangent space
	lightDir = vec3(dot(l, t), dot(l, b), dot(l, n));
	viewDir = vec3(dot(v, t), dot(v, b), dot(v, n));
	texCoord = (textureMatrix * vec4(texture0, 0.0, 1.0)).xy;
	vertexColor = color;
	gl_Position = modelViewProjectionMatrix * position;
}

// Diffuse and specular lighting from the first light.
precision mediump float;

uniform sampler2D textureUnit0;
uniform vec4 ambientColor;
uniform vec3 lightPositions[8];
uniform vec3 diffuseColors[8];
uniform vec3 specularColors[8];
uniform float shininess;
uniform float alpha;

varying vec2 texCoord;
varying vec3 eyeNormal;
varying vec3 eyePos;

void main() {
	vec3 n = normalize(eyeNormal);
	vec3 l = normalize(lightPositions[0] - eyePos);
	vec3 v = normalize(-eyePos);
	vec3 h = normalize(l + v);
	float diff = max(dot(n, l), 0.0);
	float spec = pow(max(dot(n, h), 0.0), max(shininess, 1.0));
	vec4 tex = texture2D(textureUnit0, texCoord);
	vec3 col = tex.rgb * (ambientColor.rgb + diffuseColors[0] * diff) + specularColors[0] * spec;
	gl_FragColor = vec4(col, tex.a * alpha);
}

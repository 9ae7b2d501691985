// Normal mapped lighting; hudstat scales the colour to highlight a ship (1,1,1,1 = normal).
precision mediump float;

uniform sampler2D textureUnit0;
uniform sampler2D textureUnit1;
uniform vec4 ambientColor;
uniform vec3 diffuseColors[8];
uniform vec3 specularColors[8];
uniform float shininess;
uniform float alpha;
uniform vec4 hudstat;

varying vec2 texCoord;
varying vec3 lightDir;
varying vec3 viewDir;

void main() {
	vec3 n = normalize(texture2D(textureUnit1, texCoord).rgb * 2.0 - 1.0);
	vec3 l = normalize(lightDir);
	vec3 h = normalize(l + normalize(viewDir));
	float diff = max(dot(n, l), 0.0);
	float spec = pow(max(dot(n, h), 0.0), max(shininess, 1.0));
	vec4 tex = texture2D(textureUnit0, texCoord);
	vec3 col = tex.rgb * (ambientColor.rgb + diffuseColors[0] * diff) + specularColors[0] * spec;
	gl_FragColor = vec4(col * hudstat.rgb, tex.a * alpha * hudstat.a);
}

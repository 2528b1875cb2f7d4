#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

// More red and less blue.
void main() {
    vec4 color = texture(InSampler, texCoord);
    fragColor = vec4(clamp(color.rgb * vec3(1.08, 1.0, 0.88), 0.0, 1.0), color.a);
}

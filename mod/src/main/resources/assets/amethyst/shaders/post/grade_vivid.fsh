#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

// Stronger colour and a little more contrast.
void main() {
    vec4 color = texture(InSampler, texCoord);
    float luma = dot(color.rgb, vec3(0.2126, 0.7152, 0.0722));
    vec3 rgb = mix(vec3(luma), color.rgb, 1.35);
    rgb = (rgb - 0.5) * 1.1 + 0.5;
    fragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}

#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

// Black and white: each pixel becomes its brightness.
void main() {
    vec4 color = texture(InSampler, texCoord);
    float luma = dot(color.rgb, vec3(0.2126, 0.7152, 0.0722));
    fragColor = vec4(vec3(luma), color.a);
}

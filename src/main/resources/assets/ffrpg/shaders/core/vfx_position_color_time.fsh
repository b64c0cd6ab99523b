#version 150

in vec4 vertexColor;

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float GlowStrength;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    if (color.a < 0.004) {
        discard;
    }
    // A faint shimmer across the screen, brightened by the glow strength.
    float shimmer = 0.9 + 0.1 * sin(GameTime * 8.0 + (gl_FragCoord.x + gl_FragCoord.y) * 0.05);
    fragColor = vec4(min(color.rgb * GlowStrength * shimmer, vec3(1.0)), color.a);
}

#version 150

in vec3 Position;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float GameTime;
uniform float DistortionStrength;

out vec4 vertexColor;

void main() {
    // A small vertical ripple that grows with the distortion strength.
    vec3 pos = Position;
    pos.y += sin(GameTime * 6.0 + Position.x * 1.7 + Position.z * 1.3) * 0.03 * DistortionStrength;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexColor = Color;
}

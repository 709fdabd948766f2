// Water grid: a_position runs from 0 to 1 on x and y, row 0 at the top of the view;
// a_normal holds the slopes of the water in x and y.
attribute vec3 a_position;
attribute vec3 a_normal;
uniform vec2 u_ratio;
varying vec2 v_texCoord;

void main()
{
    // The grid is square: u_ratio stretches it so that the view's shorter side shows its middle part.
    gl_Position = vec4((a_position.x * 2.0 - 1.0) * u_ratio.x, (1.0 - a_position.y * 2.0) * u_ratio.y, 0.0, 1.0);
    // The picture was flipped before upload, so its top row lies at t = 1; the slopes bend it.
    v_texCoord = vec2(a_position.x, 1.0 - a_position.y) + a_normal.xy;
}

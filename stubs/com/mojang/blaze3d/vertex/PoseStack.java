// Stand-in for Minecraft's client pose stack, in 2D only: a translation and a scale along x and y
// that GuiGraphics applies to what it paints.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> saved = new ArrayDeque<>();
    private float moveX, moveY, scaleX = 1, scaleY = 1;

    public void pushPose() {
        saved.push(new float[] {moveX, moveY, scaleX, scaleY});
    }

    public void popPose() {
        float[] pose = saved.pop();
        moveX = pose[0];
        moveY = pose[1];
        scaleX = pose[2];
        scaleY = pose[3];
    }

    public void translate(float x, float y, float z) {
        moveX += scaleX * x;
        moveY += scaleY * y;
    }

    public void scale(float x, float y, float z) {
        scaleX *= x;
        scaleY *= y;
    }

    /** Where x in the current pose lands on the screen. */
    public float x(float x) {
        return moveX + scaleX * x;
    }

    /** Where y in the current pose lands on the screen. */
    public float y(float y) {
        return moveY + scaleY * y;
    }
}

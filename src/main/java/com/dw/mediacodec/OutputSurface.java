/*
 * Lets a video decoder render into a GLES external texture and draws each decoded frame with a
 * single-texture shader. The constructor creates the texture and wraps it in a SurfaceTexture and
 * a Surface; the decoder gets that Surface from getSurface. onFrameAvailable may run on another
 * thread and sets frameAvailable under frameLock. awaitNewImage waits for that flag, clears it and
 * latches the image into the texture. For each frame, call awaitNewImage then drawImage on the
 * thread that owns the GL context, and call release on that thread too.
 */
package com.dw.mediacodec;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A surface a decoder renders into, read as an external GLES texture: awaitNewImage waits for
 * the decoder's next frame and drawImage draws it over the current EGL surface. Made while an
 * EGL context is current.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Passes clip-space positions straight through and multiplies each texture coordinate by
     * uSTMatrix, so the transform the SurfaceTexture reports is applied per vertex.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * samplerExternalOES is the only sampler type that can read a SurfaceTexture's texture, and it
     * needs the GL_OES_EGL_image_external extension enabled.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";
    /** x, y, u, v of the two triangles that cover the view. */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Monitor for frameAvailable, shared between the thread delivering onFrameAvailable and the
     * thread waiting in awaitNewImage.
     */
    private final Object frameLock = new Object();
    /**
     * Refilled from the SurfaceTexture on every drawImage, so it always matches the image latched
     * last.
     */
    private final float[] stMatrix = new float[16];
    /**
     * GL reads client-side vertex arrays from native memory, so this buffer is direct and in
     * native byte order.
     */
    private final FloatBuffer vertices;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final int textureId;
    private final int program;
    /**
     * Set by onFrameAvailable and cleared by awaitNewImage. A frame that arrives before the wait
     * starts is not lost, but two frames before one wait leave a single flag.
     */
    private boolean frameAvailable;

    public OutputSurface() {
        // Four bytes per float, so the 16 floats take 64 bytes.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound after put; otherwise the buffer position would sit past the last vertex.
        vertices.put(VERTICES).position(0);
        program = createProgram();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures accept only CLAMP_TO_EDGE wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The SurfaceTexture feeds textureId, so every later updateTexImage changes what the
        // program samples.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // notifyAll wakes a thread blocked in awaitNewImage so it can see the flag.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /** Waits up to timeoutMs for the next frame and latches it into the texture. */
    public void awaitNewImage(int timeoutMs) {
        synchronized (frameLock) {
            // The deadline is fixed once, so a spurious wakeup does not extend the total wait. For
            // example, with timeoutMs 500 and a wakeup after 200 ms with no frame, the loop waits
            // only about 300 ms more.
            long end = System.currentTimeMillis() + timeoutMs;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                // Checked before wait because wait(0) would block with no limit. A timeoutMs of 0
                // or less throws at once unless a frame is already flagged.
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt status before turning the exception into an unchecked
                    // one.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            // Cleared while still holding the lock, so a frame arriving after this point sets the
            // flag again for the next call.
            frameAvailable = false;
        }
        // Latches the newest image into the texture outside the lock, on the calling GL thread.
        surfaceTexture.updateTexImage();
    }

    /** Draws the latest frame over the whole current surface. */
    public void drawImage() {
        surfaceTexture.getTransformMatrix(stMatrix);
        // Clearing to opaque black first leaves no pixels from an earlier draw.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // The stride is 16 bytes, one vertex of 4 floats. Position 0 feeds x,y to aPosition, and
        // position 2 feeds u,v to aTextureCoord from the same buffer.
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(textureCoord);
        // The transpose argument must be false in GLES 2.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        // A strip of 4 vertices (bottom-left, bottom-right, top-left, top-right) forms two
        // triangles that cover all of clip space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        // The Surface and SurfaceTexture are released first, then the program and texture; the GL
        // deletes need the context current.
        surface.release();
        surfaceTexture.release();
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * Compiles both shaders and links them. On a link failure it deletes the program and throws
     * with the link log.
     */
    private static int createProgram() {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 means the compile failed; the shader is deleted and the info log is put
        // into the exception.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }
}

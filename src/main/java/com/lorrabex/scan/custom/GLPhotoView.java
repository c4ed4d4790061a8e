package com.lorrabex.scan.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.jalnevo.model.Photo;
import com.jalnevo.model.RotateInertia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a panorama Photo from the centre of a sphere whose inside carries the photo (OpenGL ES 2).
 * Dragging turns the view with the finger; after the finger lifts the turn goes on for as long as
 * the RotateInertia set on the view says. Like any GLSurfaceView, its onResume and onPause must be
 * called from the activity's.
 */
public class GLPhotoView extends GLSurfaceView {
    /**
     * Vertical field of view, in degrees.
     */
    private static final float FIELD_OF_VIEW = 70f;
    /**
     * An inertial turn stops once it is slower than this, in degrees per second.
     */
    private static final float MIN_SPEED = 1f;

    private final PhotoRenderer mRenderer = new PhotoRenderer();
    private RotateInertia mRotateInertia = RotateInertia.INERTIA_0;
    private VelocityTracker mVelocityTracker;
    private float mLastX;
    private float mLastY;
    // speeds of the inertial turn, in degrees per second
    private float mYawSpeed;
    private float mPitchSpeed;
    private long mLastStepMillis;

    private final Runnable mInertiaStep = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - mLastStepMillis;
            mLastStepMillis = now;
            turnBy(mYawSpeed * elapsed / 1000f, mPitchSpeed * elapsed / 1000f);
            float keep = (float) Math.exp(-(double) elapsed / mRotateInertia.getDecayMillis());
            mYawSpeed *= keep;
            mPitchSpeed *= keep;
            if (Math.hypot(mYawSpeed, mPitchSpeed) > MIN_SPEED) {
                postOnAnimation(this);
            }
        }
    };

    public GLPhotoView(Context context) {
        this(context, null);
    }

    public GLPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Shows this photo. The bitmap is uploaded as a texture on the next frame; a photo without a
     * usable bitmap leaves the view black.
     */
    public void setTexture(Photo photo) {
        mRenderer.setPhoto(photo);
        requestRender();
    }

    public void setmRotateInertia(RotateInertia rotateInertia) {
        mRotateInertia = rotateInertia;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float degreesPerPixel = FIELD_OF_VIEW / Math.max(getHeight(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopInertia();
                mLastX = event.getX();
                mLastY = event.getY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The photo follows the finger: dragging right turns the view to the left, and
                // dragging down tilts it up.
                turnBy(-(event.getX() - mLastX) * degreesPerPixel, -(event.getY() - mLastY) * degreesPerPixel);
                mLastX = event.getX();
                mLastY = event.getY();
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    startInertia(-mVelocityTracker.getXVelocity() * degreesPerPixel,
                            -mVelocityTracker.getYVelocity() * degreesPerPixel);
                }
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void turnBy(float yaw, float pitch) {
        mRenderer.turn(yaw, pitch);
        requestRender();
    }

    private void startInertia(float yawSpeed, float pitchSpeed) {
        if (mRotateInertia.getDecayMillis() <= 0 || Math.hypot(yawSpeed, pitchSpeed) <= MIN_SPEED) {
            return;
        }
        mYawSpeed = yawSpeed;
        mPitchSpeed = pitchSpeed;
        mLastStepMillis = SystemClock.uptimeMillis();
        postOnAnimation(mInertiaStep);
    }

    private void stopInertia() {
        removeCallbacks(mInertiaStep);
        mYawSpeed = 0;
        mPitchSpeed = 0;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Draws the inside of a unit sphere seen from its centre. The photo is equirectangular: its
     * width spans the 360 degrees of heading and its height the 180 degrees from straight up
     * (top row) to straight down (bottom row).
     */
    private static class PhotoRenderer implements GLSurfaceView.Renderer {
        // rows of the mesh from the top pole to the bottom pole, and columns around
        private static final int STACKS = 64;
        private static final int SLICES = 128;
        // each vertex: x, y, z, u, v
        private static final int FLOATS_PER_VERTEX = 5;
        private static final int STRIDE = FLOATS_PER_VERTEX * 4;

        private static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec2 aTexCoord;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "    gl_Position = uMVPMatrix * aPosition;\n"
                        + "    vTexCoord = aTexCoord;\n"
                        + "}\n";
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n"
                        + "uniform sampler2D uTexture;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                        + "}\n";

        private final FloatBuffer mVertices;
        private final ShortBuffer mIndices;
        private final int mIndexCount;
        private final float[] mProjection = new float[16];
        private final float[] mRotation = new float[16];
        private final float[] mMvp = new float[16];

        // written on the UI thread, read on the GL thread: guarded by this
        private float mYaw;
        private float mPitch;
        private Photo mPendingPhoto;
        private boolean mPhotoChanged;

        // GL thread only
        private int mProgram;
        private int mPositionHandle;
        private int mTexCoordHandle;
        private int mMvpHandle;
        private int mTextureHandle;
        private int mTextureId;

        PhotoRenderer() {
            float[] vertices = new float[(STACKS + 1) * (SLICES + 1) * FLOATS_PER_VERTEX];
            int k = 0;
            for (int i = 0; i <= STACKS; i++) {
                // theta: angle from the top pole; phi: heading, 0 straight ahead (-z), growing to the
                // right (+x), so the photo's middle column is ahead and its left and right edges behind
                double theta = Math.PI * i / STACKS;
                for (int j = 0; j <= SLICES; j++) {
                    double phi = 2 * Math.PI * j / SLICES - Math.PI;
                    vertices[k++] = (float) (Math.sin(theta) * Math.sin(phi));
                    vertices[k++] = (float) Math.cos(theta);
                    vertices[k++] = (float) (-Math.sin(theta) * Math.cos(phi));
                    vertices[k++] = (float) j / SLICES;
                    vertices[k++] = (float) i / STACKS;
                }
            }
            mVertices = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mVertices.put(vertices).position(0);

            // two triangles for each cell of the mesh
            short[] indices = new short[STACKS * SLICES * 6];
            k = 0;
            for (int i = 0; i < STACKS; i++) {
                for (int j = 0; j < SLICES; j++) {
                    int topLeft = i * (SLICES + 1) + j;
                    int bottomLeft = topLeft + SLICES + 1;
                    indices[k++] = (short) topLeft;
                    indices[k++] = (short) bottomLeft;
                    indices[k++] = (short) (topLeft + 1);
                    indices[k++] = (short) (topLeft + 1);
                    indices[k++] = (short) bottomLeft;
                    indices[k++] = (short) (bottomLeft + 1);
                }
            }
            mIndexCount = indices.length;
            mIndices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            mIndices.put(indices).position(0);
        }

        synchronized void setPhoto(Photo photo) {
            mPendingPhoto = photo;
            mPhotoChanged = true;
        }

        /**
         * Turns the view by yaw degrees to the right and pitch degrees down; the view tilts at most
         * straight up or straight down.
         */
        synchronized void turn(float yaw, float pitch) {
            mYaw = (mYaw + yaw) % 360f;
            mPitch = Math.max(-90f, Math.min(90f, mPitch + pitch));
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new GL context: textures of an earlier one are gone, and the photo is uploaded again
            // when it is next set.
            mTextureId = 0;
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(mProgram);
            int[] status = new int[1];
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                throw new IllegalStateException("Program not linked: " + GLES20.glGetProgramInfoLog(mProgram));
            }
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
            mMvpHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            Matrix.perspectiveM(mProjection, 0, FIELD_OF_VIEW, (float) width / Math.max(height, 1), 0.1f, 10f);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            Photo photo = null;
            boolean photoChanged;
            float yaw;
            float pitch;
            synchronized (this) {
                photoChanged = mPhotoChanged;
                if (photoChanged) {
                    photo = mPendingPhoto;
                    mPendingPhoto = null;
                    mPhotoChanged = false;
                }
                yaw = mYaw;
                pitch = mPitch;
            }
            if (photoChanged) {
                uploadTexture(photo);
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (mTextureId == 0) {
                return;
            }
            // The sphere is turned against the view: first round the vertical axis (heading),
            // then round the horizontal one (tilt).
            Matrix.setRotateM(mRotation, 0, pitch, 1f, 0f, 0f);
            Matrix.rotateM(mRotation, 0, yaw, 0f, 1f, 0f);
            Matrix.multiplyMM(mMvp, 0, mProjection, 0, mRotation, 0);

            GLES20.glUseProgram(mProgram);
            GLES20.glUniformMatrix4fv(mMvpHandle, 1, false, mMvp, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glUniform1i(mTextureHandle, 0);

            mVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, mVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            mVertices.position(3);
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, mVertices);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);

            mIndices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, mIndices);

            GLES20.glDisableVertexAttribArray(mPositionHandle);
            GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        }

        private void uploadTexture(Photo photo) {
            if (mTextureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
                mTextureId = 0;
            }
            Bitmap bitmap = photo == null ? null : photo.getPhoto();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            // no mipmaps and clamped edges: the photo's sides need not be powers of two
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        private static int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                String log = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new IllegalStateException("Shader not compiled: " + log);
            }
            return shader;
        }
    }
}

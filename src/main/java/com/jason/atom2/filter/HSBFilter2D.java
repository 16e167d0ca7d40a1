/*
 * Builds 4x4 colour matrices and hands them, flattened row-major into 16 floats, to the inherited
 * 2D colour-matrix filter. One constructor starts from the identity, and the other starts from a
 * brightness scale; reset and adjustBrigness then overwrite mMatrix and push it with
 * setColorMatrix. The saturation, rotation and shear builders each make a new matrix and return
 * matrixMult(step, mat), so the step takes effect after mat. huerotatemat combines them to spin
 * colours around the grey axis. convertToMatrix does every flattening and logs the numbers.
 */
package com.jason.atom2.filter;

import android.util.Log;

public class HSBFilter2D extends GPUImageColorMatrixFilter2D {
    private static final float M_PI = 3.141592653589793f;
    /**
     * Red, green and blue luminance weights summing to 1.0, which keeps grey pixels fixed under
     * saturateMatrix.
     */
    private static final float RLUM = 0.3f;
    private static final float GLUM = 0.59f;
    private static final float BLUM = 0.11f;

    /**
     * Current transform; a colour is treated as a row vector on the left, as the luminance
     * calculation in huerotatemat shows.
     */
    private float[][] mMatrix;
    private float brigness;
    private float hue;
    private float saturation;

    public HSBFilter2D() {
        // The fresh array is zero-filled, so identmat leaves an exact identity here.
        mMatrix = new float[4][4];
        identmat(mMatrix);
        // Writes the inherited field directly instead of calling setColorMatrix.
        mColorMatrix = convertToMatrix(mMatrix);
    }
    public HSBFilter2D(float brigness){
        mMatrix = new float[4][4];
        identmat(mMatrix);
        this.brigness = brigness;
        // For brigness 0.8 the diagonal is 0.8,0.8,0.8,1, so each colour channel is scaled to 80%
        // while the last slot stays 1.
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    public void reset() {
        // Only the diagonal is rewritten; because mMatrix is only ever built diagonal here, the
        // result is the identity again.
        identmat(mMatrix);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    @Override
    public void adjustBrigness(float brigness) {
        // The value is kept only in this class; no superclass method is called.
        this.brigness = brigness;
        // The new matrix comes from the factor alone, so repeated calls do not compound: calling
        // with 1.1 twice still leaves 1.1 on the diagonal.
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }


    /**
     * Counts the total number of entries first, so a 4x4 input gives a 16-element result, then
     * copies row by row while building the log text.
     */
    public float[] convertToMatrix(float[][] arrays) {
        int count = 0;
        for (float[] arr : arrays) {
            count += arr.length;
        }
        float[] ret = new float[count];
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        int k = 0;
        for (float[] arr : arrays) {
            for (float val : arr) {
                ret[k] = val;
                buffer.append(val).append(",");
                k++;
            }
        }
        // Drops the comma left after the last value before appending the closing bracket.
        String str = buffer.substring(0, buffer.length() - 1) + "]";
        Log.i("HSB", "matrix:" + str);
        return ret;
    }

    /**
     * Returns a new matrix equal to b times a, because d[i][j] combines row i of b with column j
     * of a; passing the new step as a therefore applies it after b.
     */
    public float[][] matrixMult(float[][] a, float[][] b) {
        float[][] c = new float[4][4];
        float[][] d = new float[4][4];
        int i, j;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                d[i][j] = b[i][0] * a[0][j]
                        + b[i][1] * a[1][j]
                        + b[i][2] * a[2][j]
                        + b[i][3] * a[3][j];
            }
        }
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                c[i][j] = d[i][j];
            }
        }
        return c;
    }

    /**
     * Returns a fresh diagonal matrix of sx, sy, sz and 1 that depends only on those factors.
     */
    private float[][] cScaleMatrix(float[][] mat, float sx, float sy, float sz) {
        float[][] scalemat = new float[4][4];
        /* create scaling matrix */
        scalemat[0][0] = sx;
        scalemat[0][1] = 0;
        scalemat[0][2] = 0;
        scalemat[0][3] = 0;
        scalemat[1][0] = 0;
        scalemat[1][1] = sy;
        scalemat[1][2] = 0;
        scalemat[1][3] = 0;
        scalemat[2][0] = 0;
        scalemat[2][1] = 0;
        scalemat[2][2] = sz;
        scalemat[2][3] = 0;
        scalemat[3][0] = 0;
        scalemat[3][1] = 0;
        scalemat[3][2] = 0;
        scalemat[3][3] = 1f;
        return scalemat;
    }

    /**
     * 调整通道的饱和度
     * 计算出 a~i + sat 即为各通道关于饱和度的系数
     */
    private float[][] saturateMatrix(float[][] mat, float sat) {
        // For sat 0.5, the red row becomes 0.65, 0.15, 0.15, because (1-0.5)*0.3 + 0.5 = 0.65 and
        // (1-0.5)*0.3 = 0.15.
        float[][] satmat = new float[4][4];
        float a, b, c, d, e, f, g, h, i;

        a = (1.0f - sat) * RLUM;
        b = (1.0f - sat) * RLUM;
        c = (1.0f - sat) * RLUM;
        d = (1.0f - sat) * GLUM;
        e = (1.0f - sat) * GLUM;
        f = (1.0f - sat) * GLUM;
        g = (1.0f - sat) * BLUM;
        h = (1.0f - sat) * BLUM;
        i = (1.0f - sat) * BLUM;

        /* create saturation matrix */
        satmat[0][0] = a + sat;
        satmat[0][1] = b;
        satmat[0][2] = c;
        satmat[0][3] = 0;
        satmat[1][0] = d;
        satmat[1][1] = e + sat;
        satmat[1][2] = f;
        satmat[1][3] = 0;
        satmat[2][0] = g;
        satmat[2][1] = h;
        satmat[2][2] = i + sat;
        satmat[2][3] = 0;
        satmat[3][0] = 0;
        satmat[3][1] = 0;
        satmat[3][2] = 0;
        satmat[3][3] = 1f;
        return matrixMult(satmat, mat);
    }

    /**
     * Rotation about the red axis, taking sine and cosine directly rather than an angle.
     */
    private float[][] xrotatemat(float[][] mat, float rs, float rc) {
        float[][] rotmat = new float[4][4];
        /* create rotation matrix */
        rotmat[0][0] = 1f;
        rotmat[0][1] = 0;
        rotmat[0][2] = 0;
        rotmat[0][3] = 0;
        rotmat[1][0] = 0;
        rotmat[1][1] = rc;
        rotmat[1][2] = rs;
        rotmat[1][3] = 0;
        rotmat[2][0] = 0;
        rotmat[2][1] = -rs;
        rotmat[2][2] = rc;
        rotmat[2][3] = 0;
        rotmat[3][0] = 0;
        rotmat[3][1] = 0;
        rotmat[3][2] = 0;
        rotmat[3][3] = 1f;
        return matrixMult(rotmat, mat);
    }

    /**
     * Rotation about the green axis in the same row-vector layout.
     */
    private float[][] yrotatemat(float[][] mat, float rs, float rc) {
        float[][] rotmat = new float[4][4];
        /* create rotation matrix */
        rotmat[0][0] = rc;
        rotmat[0][1] = 0;
        rotmat[0][2] = -rs;
        rotmat[0][3] = 0;
        rotmat[1][0] = 0;
        rotmat[1][1] = 1f;
        rotmat[1][2] = 0;
        rotmat[1][3] = 0;
        rotmat[2][0] = rs;
        rotmat[2][1] = 0;
        rotmat[2][2] = rc;
        rotmat[2][3] = 0;
        rotmat[3][0] = 0;
        rotmat[3][1] = 0;
        rotmat[3][2] = 0;
        rotmat[3][3] = 1f;
        return matrixMult(rotmat, mat);
    }

    /**
     * Rotation about the blue axis; it is the hue step in huerotatemat.
     */
    private float[][] zrotatemat(float[][] mat, float rs, float rc) {
        float[][] rotmat = new float[4][4];
        /* create rotation matrix */
        rotmat[0][0] = rc;
        rotmat[0][1] = rs;
        rotmat[0][2] = 0;
        rotmat[0][3] = 0;
        rotmat[1][0] = -rs;
        rotmat[1][1] = rc;
        rotmat[1][2] = 0;
        rotmat[1][3] = 0;
        rotmat[2][0] = 0;
        rotmat[2][1] = 0;
        rotmat[2][2] = 1f;
        rotmat[2][3] = 0;
        rotmat[3][0] = 0;
        rotmat[3][1] = 0;
        rotmat[3][2] = 0;
        rotmat[3][3] = 1f;
        return matrixMult(rotmat, mat);
    }

    /**
     * A row vector gets dx*red + dy*green added to its blue component, with red and green
     * unchanged; the negated pair reverses it.
     */
    private float[][] zshearmat(float[][] mat, float dx, float dy) {
        float[][] shearmat = new float[4][4];
        /* create shear matrix */
        shearmat[0][0] = 1;
        shearmat[0][1] = 0;
        shearmat[0][2] = dx;
        shearmat[0][3] = 0;
        shearmat[1][0] = 0;
        shearmat[1][1] = 1;
        shearmat[1][2] = dy;
        shearmat[1][3] = 0;
        shearmat[2][0] = 0;
        shearmat[2][1] = 0;
        shearmat[2][2] = 1;
        shearmat[2][3] = 0;
        shearmat[3][0] = 0;
        shearmat[3][1] = 0;
        shearmat[3][2] = 0;
        shearmat[3][3] = 1;
        return matrixMult(shearmat, mat);
    }

    /**
     * Sets the diagonal of the 4x4 matrix to 1 (identity for a zeroed matrix)
     */
    private void identmat(float[][] matrix) {
        matrix[0][0] = 1;
        matrix[1][1] = 1;
        matrix[2][2] = 1;
        matrix[3][3] = 1;
    }

    /**
     * Given a hue rotate in degrees, return a computed colour matrix that will
     * apply the colour hue rotation to any subsequent colour paint operation.
     * 调整色调
     */
    private float[][] huerotatemat(float[][] mat, float rot) {

        float[][] hrmat = new float[4][4];
        float mag, rs, rc;

        /* Rotate the grey vector into positive Z */
        mag = (float) Math.sqrt(2.0);
        // 1/√2 is both the sine and the cosine of 45 degrees, and this rotation moves grey (1,1,1)
        // to (1,0,√2).
        float xrs = 1f / mag;
        float xrc = xrs;

        identmat(hrmat);
        hrmat = xrotatemat(hrmat, xrs, xrc);

        mag = (float) Math.sqrt(3.0);
        // These values turn (1,0,√2) into (0,0,√3) about the green axis, which aligns grey with
        // blue.
        float yrs = -1f / mag;
        float yrc = (float) Math.sqrt(2.0) / mag;

        hrmat = yrotatemat(hrmat, yrs, yrc);
	
	    /* Shear the space to make the luminance plane horizontal */

        float lx, ly, lz;
        // Multiplies (0.3,0.59,0.11,1) through hrmat as a row vector, giving where the luminance
        // weights land after both rotations.
        lx = RLUM * hrmat[0][0] + GLUM * hrmat[1][0] + BLUM * hrmat[2][0] + hrmat[3][0];
        ly = RLUM * hrmat[0][1] + GLUM * hrmat[1][1] + BLUM * hrmat[2][1] + hrmat[3][1];
        lz = RLUM * hrmat[0][2] + GLUM * hrmat[1][2] + BLUM * hrmat[2][2] + hrmat[3][2];

        // lz equals 1/√3, about 0.577, since the weights sum to 1, so these divisions stay finite.
        float dx = lx / lz;
        float dy = ly / lz;

        hrmat = zshearmat(hrmat, dx, dy);

	    /* Now rotate space about the Z (luminance) axis */

        rs = (float) Math.sin(M_PI * rot / 180.0);
        rc = (float) Math.cos(M_PI * rot / 180.0);

        // When rot is 0 this rotation is the identity, so the undo steps below cancel everything
        // and the whole hue matrix is the identity.
        hrmat = zrotatemat(hrmat, rs, rc);

    	/* Undo shear */

        hrmat = zshearmat(hrmat, -dx, -dy);

	    /* Rotate space back to original coordinates */
        hrmat = yrotatemat(hrmat, -yrs, yrc);
        // Each inverse rotation negates its sine and runs in reverse order, so it cancels its
        // earlier counterpart.
        hrmat = xrotatemat(hrmat, -xrs, xrc);

        // The hue matrix is applied after the incoming mat.
        return matrixMult(hrmat, mat);
    }
}

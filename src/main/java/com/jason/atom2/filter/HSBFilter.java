/*
 * Builds 4x4 colour matrices and hands them to the inherited colour-matrix filter as a 16-float
 * row-major array. The constructor and reset start from the identity, and adjustBrigness replaces
 * mMatrix with a uniform RGB scale before pushing it with setColorMatrix. The saturation, rotation
 * and shear builders each create a fresh matrix and return matrixMult(step, mat), which applies
 * the step after mat. huerotatemat chains these builders to rotate colours about the grey axis.
 * Every flattening goes through convertToMatrix, which also logs the values.
 */
package com.jason.atom2.filter;

import android.util.Log;

public class HSBFilter extends GPUImageColorMatrixFilter {
    private static final float M_PI = 3.141592653589793f;
    /**
     * Luminance weights for red, green and blue; they sum to 1.0, so under saturateMatrix a grey
     * pixel (v,v,v) keeps its value at any sat.
     */
    private static final float RLUM = 0.3f;
    private static final float GLUM = 0.59f;
    private static final float BLUM = 0.11f;

    /**
     * The luminance step in huerotatemat treats a colour as a row vector multiplied on the left of
     * these matrices, and so do the builders below.
     */
    private float[][] mMatrix;
    private float brigness;
    private float hue;
    private float saturation;

    public HSBFilter() {
        // A new float array is all zeros, so setting the diagonal yields the identity and the
        // first flattened matrix reads 1,0,0,0,0,1,0,0 and so on.
        mMatrix = new float[4][4];
        identmat(mMatrix);
        // Assigns the inherited field directly instead of going through setColorMatrix as reset
        // and adjustBrigness do.
        mColorMatrix = convertToMatrix(mMatrix);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    public void reset() {
        // identmat writes only the diagonal; mMatrix is only ever built diagonal, by the
        // constructor or cScaleMatrix, so this restores the identity.
        identmat(mMatrix);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    @Override
    public void adjustBrigness(float brigness) {
        // The superclass receives the raw factor before this class replaces the matrix.
        super.adjustBrigness(brigness);
        this.brigness = brigness;
        // The result depends only on the three factors: for 1.2 the diagonal becomes
        // 1.2,1.2,1.2,1, and a second call with 1.2 still gives 1.2, not 1.44.
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }


    /**
     * Copies the rows in order into one array sized by the sum of row lengths, which is 16 for a
     * 4x4 input, and logs them under the tag HSB.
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
        // Removes the trailing comma left by the loop before closing the bracket.
        String str = buffer.substring(0, buffer.length() - 1) + "]";
        Log.i("HSB", "matrix:" + str);
        return ret;
    }

    /**
     * Computes b times a, since d[i][j] pairs row i of b with column j of a, and returns a new
     * array without writing to either input; for example matrixMult(step, mat) yields mat followed
     * by step.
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
     * Diagonal scale of the three colour channels with 1 in the last slot; the result is built
     * from sx, sy and sz alone.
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
     * Each output channel mixes toward luminance: with sat 1 the matrix is the identity, and with
     * sat 0 every channel becomes 0.3r + 0.59g + 0.11b, a grey image; sat above 1 pushes colours
     * away from grey.
     */
    private float[][] saturateMatrix(float[][] mat, float sat) {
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
     * Rotation about the red axis from a sine rs and cosine rc, laid out for row vectors.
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
     * Rotation about the green axis; the sine sits at [2][0] and its negation at [0][2].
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
     * Rotation about the blue axis, which huerotatemat uses as the hue axis.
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
     * For a row vector, blue gains dx times red plus dy times green, while red and green pass
     * through; negated arguments undo it.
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
     * Leaves off-diagonal entries as they are, so this gives the identity only on a zeroed or
     * diagonal matrix.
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

        /*
         * First rotate the grey vector into positive Z
         */
        mag = (float) Math.sqrt(2.0);
        // Sine and cosine of 45 degrees, both 1/√2; this rotation takes grey (1,1,1) to (1,0,√2).
        float xrs = 1f / mag;
        float xrc = xrs;

        identmat(hrmat);
        hrmat = xrotatemat(hrmat, xrs, xrc);

        mag = (float) Math.sqrt(3.0);
        // Sine -1/√3 and cosine √2/√3 tilt (1,0,√2) onto (0,0,√3), so grey lies along the blue
        // axis.
        float yrs = -1f / mag;
        float yrc = (float) Math.sqrt(2.0) / mag;

        hrmat = yrotatemat(hrmat, yrs, yrc);

        /*
         * Shear the space to make the luminance plane horizontal
         */

        float lx, ly, lz;
        // Pushes the luminance weights, as the row vector (0.3,0.59,0.11,1), through the rotations
        // so far; lz comes out as 1/√3, about 0.577, because the weights sum to 1.
        lx = RLUM * hrmat[0][0] + GLUM * hrmat[1][0] + BLUM * hrmat[2][0]
                + hrmat[3][0];
        ly = RLUM * hrmat[0][1] + GLUM * hrmat[1][1] + BLUM * hrmat[2][1]
                + hrmat[3][1];
        lz = RLUM * hrmat[0][2] + GLUM * hrmat[1][2] + BLUM * hrmat[2][2]
                + hrmat[3][2];

        float dx = lx / lz;
        float dy = ly / lz;

        hrmat = zshearmat(hrmat, dx, dy);

        /*
         * Now rotate space about the Z (luminance) axis
         */
        rs = (float) Math.sin(M_PI * rot / 180.0);
        rc = (float) Math.cos(M_PI * rot / 180.0);

        // With rot 0, rs is 0 and rc is 1, so this step is the identity and the inverse steps that
        // follow cancel the earlier ones exactly.
        hrmat = zrotatemat(hrmat, rs, rc);

        /* reverse shear */
        hrmat = zshearmat(hrmat, -dx, -dy);

        /* Rotate space back to original coordinates */
        hrmat = yrotatemat(hrmat, -yrs, yrc);
        // The inverse steps run in reverse order with negated sines, each undoing its earlier
        // counterpart.
        hrmat = xrotatemat(hrmat, -xrs, xrc);

        // Applies the finished hue matrix after mat.
        return matrixMult(hrmat, mat);
    }

}

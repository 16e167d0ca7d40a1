package com.brimevio.main.hyperlandmark.jni.landmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job C12 (slim waist): the torso mesh of a picture maps from GL space to the texture space the
 * waist filter warps in, and the picture, video and preview meshes stay apart.
 */
@RunWith(RobolectricTestRunner.class)
public class LandmarkEngineWaistTest {

    @Test
    public void c12_waistMeshMapsToTextureSpace() {
        LandmarkEngineWaist engine = LandmarkEngineWaist.getInstance();
        OneFace body = new OneFace();
        body.vertexPoints = new float[32];
        for (int i = 0; i < body.vertexPoints.length; i++) {
            body.vertexPoints[i] = i / 16f - 1f;
        }
        engine.putOneFace(0, body, LandmarkEngineWaist.WAIST_MODEL_IMAGE);

        float[] points = new float[32];
        float[] adjust = new float[32];
        engine.updateObjectAdjustPoints(points, adjust, 0, LandmarkEngineWaist.WAIST_MODEL_IMAGE);
        assertEquals(0f, adjust[0], 1e-6f);
        assertEquals(0.5f, adjust[16], 1e-6f);
        assertEquals(31 / 32f, adjust[31], 1e-6f);

        assertTrue(engine.hasObject(LandmarkEngineWaist.WAIST_MODEL_IMAGE));
        assertFalse(engine.hasObject(LandmarkEngineWaist.WAIST_MODEL_VIDEO));
        engine.setObjectSize(0, LandmarkEngineWaist.WAIST_MODEL_IMAGE);
        assertFalse(engine.hasObject(LandmarkEngineWaist.WAIST_MODEL_IMAGE));
    }
}

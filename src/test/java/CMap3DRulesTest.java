/*
 * Checks the rules behind the jobs by calling CMap3D's inner classes and helpers directly. Most
 * tests use a CMap3D that is constructed but never started; only the tier test launches one
 * through SketchDriver, to load a map file written to a temporary file. Expected values come from
 * small hand-made inputs such as five overlapping QTL ranges, a map from 20 to 220, and circles of
 * two to four maps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import processing.core.PApplet;

/** The rules the jobs rest on, most on a sketch that is made but not started. */
public class CMap3DRulesTest {

    final CMap3D sketch = new CMap3D();

    @Test
    public void rangedFeaturesTakeTheFirstTierTheyFitInto() throws Exception {
        // The five QTL ranges are chosen so that tiers must be reused. a 0-10 takes tier 0; b 5-15
        // overlaps it and goes to tier 1; c 10-20 starts where a stops and fits tier 0; d 12-30
        // overlaps c and b and goes to tier 2; e 21-25 starts after c and fits tier 0.
        File xml = File.createTempFile("map", ".xml");
        xml.deleteOnExit();
        Files.writeString(xml.toPath(), "<cmap3d><types><type value='QTL'/></types><maps>"
            + "<map map_acc='m' map_start='0' map_stop='100' map_units='cM'><d><n>M</n></d><ranged_features><t type='QTL'>"
            + "<feature feature_acc='a' feature_name='a' feature_start='0' feature_stop='10'/>"
            + "<feature feature_acc='b' feature_name='b' feature_start='5' feature_stop='15'/>"
            + "<feature feature_acc='c' feature_name='c' feature_start='10' feature_stop='20'/>"
            + "<feature feature_acc='d' feature_name='d' feature_start='12' feature_stop='30'/>"
            + "<feature feature_acc='e' feature_name='e' feature_start='21' feature_stop='25'/>"
            + "</t></ranged_features></map></maps><correspondences/></cmap3d>");
        SketchDriver running = SketchDriver.launch();
        try {
            running.read(() -> {
                running.mapList = new String[] {"m"};
                // An empty engine name means no repository has to be wrapped before the maps are
                // drawn.
                running.currentRepositoryEngine = new String[0];
                running.initNavigationControllers();
                running.xmlParser.loadElement(xml.toURI().toString());
                // The file is loaded and the sketch is put at drawStage 21; the test then waits
                // until it has gone on to 30, so the features are built by the sketch itself.
                return running.drawStage = 21;
            });
            running.until(() -> running.drawStage == 30);
        } finally {
            running.close();
        }
        // featureLookup and trackLookup are still read after close, since they are ordinary fields
        // of the stopped sketch.
        int[] tiers = new int[5];
        for (int i = 0; i < 5; i++) {
            tiers[i] = ((CMap3D.Feature) running.featureLookup.get("abcde".substring(i, i + 1))).tier;
        }
        assertArrayEquals(new int[] {0, 1, 0, 2, 0}, tiers);
        // A track's depth is the number of tiers it uses: 0, 1 and 2 give 3.
        assertEquals(3, ((CMap3D.Track) running.trackLookup.get("m:QTL")).depth);
    }

    @Test
    public void correspondenceCodesAreOnePerPairOfMapsInEitherOrder() {
        // One map has no pair, so no codes are stored; n maps have pascal(n, 2) pairs, for example
        // 1 for two maps, 3 for three and 6 for four.
        assertEquals(0, sketch.new CorrespondenceClass(new String[] {"a"}).corresStorage.length);
        CMap3D.CorrespondenceClass two = sketch.new CorrespondenceClass(new String[] {"a", "b"});
        // The code of a pair is the same whichever map is named first.
        assertEquals("0", two.getClass("b", "a"));
        assertEquals("0", two.getClass("a", "b"));
        CMap3D.CorrespondenceClass three = sketch.new CorrespondenceClass(new String[] {"a", "b", "c"});
        assertEquals("0", three.getClass("a", "b"));
        assertEquals("1", three.getClass("c", "b"));
        assertEquals("2", three.getClass("a", "c"));
        // A map paired with itself has no code.
        assertNull(three.getClass("a", "a"));
        // Both calls land under code "2" for a and c, whatever the argument order, and each
        // appends its two accessions in the order given.
        three.addCorrespondence("c", "a", "f1", "f2");
        three.addCorrespondence("a", "c", "f3", "f4");
        assertArrayEquals(new String[] {"f1", "f2", "f3", "f4"}, three.getCorrespondenceList("2"));
        assertEquals(0, three.getCorrespondenceList("1").length);
        assertEquals(6, CMap3D.Utility.pascal(4, 2));
    }

    @Test
    public void mapsAreSpreadOnACircleAndALoneMapIsCentred() {
        CMap3D.MapArranger one = sketch.new MapArranger(1, false);
        assertArrayEquals(new int[] {0}, one.x);
        assertArrayEquals(new int[] {0}, one.z);
        CMap3D.MapArranger four = sketch.new MapArranger(4, false);
        // Four maps sit on a circle of radius 200, at 200 * cos 45 = 141.4, which is truncated to
        // 141, in x and z.
        assertArrayEquals(new int[] {141, 141, -141, -141}, four.x);
        assertArrayEquals(new int[] {141, -141, -141, 141}, four.z);
    }

    @Test
    public void featureOffsetsAreFractionsOfTheMapFromItsStart() {
        CMap3D.Feature ranged = sketch.new Feature("f", 70, 100, 20, 220, "cM", "QTL");
        // Map from 20 to 220, length 200: startOffset is (70 - 20) / 200 = 0.25.
        assertEquals(0.25f, ranged.startOffset, 1e-6f);
        // stopOffset is the length of the range as a fraction of the map, (100 - 70) / 200 = 0.15,
        // not the position of its end.
        assertEquals(0.15f, ranged.stopOffset, 1e-6f);
        assertTrue(ranged.hasRange);
        CMap3D.Feature point = sketch.new Feature("p", 70, 70, 20, 220, "cM", "SSR", 2);
        // A point feature has start equal to stop, so its stopOffset is 0 and it has no range; the
        // extra last argument sets its tier.
        assertEquals(0, point.stopOffset, 0);
        assertFalse(point.hasRange);
        assertEquals(2, point.tier);
    }

    @Test
    public void featureScaleAndCameraAnglesStayInBounds() {
        // The feature scale is clamped to the range 6 to 18.
        assertEquals(6, sketch.featureScaleHandler(5.9f), 0);
        assertEquals(6, sketch.featureScaleHandler(6), 0);
        assertEquals(18, sketch.featureScaleHandler(18), 0);
        assertEquals(18, sketch.featureScaleHandler(18.1f), 0);
        int[][] before = {{360, 31}, {-1, -31}, {359, 30}, {0, -30}};
        // Rotation wraps into 0 to 359 (360 becomes 0 and -1 becomes 359), while incline is
        // clamped to -30 to 30.
        int[][] after = {{0, 30}, {359, -30}, {359, 30}, {0, -30}};
        for (int i = 0; i < before.length; i++) {
            sketch.rotation = before[i][0];
            sketch.incline = before[i][1];
            sketch.arrayBoundsHandler();
            assertArrayEquals(after[i], new int[] {sketch.rotation, sketch.incline});
        }
    }

    @Test
    public void theRepositoryNameWrapsToTheLeftPanel() {
        // An off-screen JAVA2D graphics gives textWidth a renderer to measure with, although the
        // sketch is never started.
        sketch.g = sketch.createGraphics(100, 100, PApplet.JAVA2D);
        sketch.currentRepositoryFont = sketch.loadFont("selected_repository.vlw");
        String name = "A Very Long Repository Name That Needs Many Lines In The Narrow Panel Of The Engine Screen";
        sketch.repositoryList = new String[][] {{"short", name}};
        sketch.calculateCurrentRepositoryEngine();
        assertTrue(sketch.currentRepositoryEngine.length > 3);
        assertEquals(name + " ", String.join("", sketch.currentRepositoryEngine));
        for (String line : sketch.currentRepositoryEngine) {
            // Every wrapped line must fit the 170 px width of the left panel in the repository
            // font.
            assertTrue(line, sketch.textWidth(line) <= 170);
        }
    }
}

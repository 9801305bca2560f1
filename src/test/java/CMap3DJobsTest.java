/*
 * Runs each user job end to end on a live sketch started by SketchDriver, against one
 * RepositoryServer shared by the whole class. Tests drive the sketch only with clicks, drags, keys
 * and wheel turns at fixed screen coordinates. They wait on drawStage and addMapStage until the
 * sketch has moved on, then check its fields or sampled pixels. The helpers build on each other:
 * openListing loads the listing, selectRepository opens the first repository, addMap picks one
 * map, and showMaps repeats addMap. Every URL the tests build takes the server's port from port().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

import repository.RepositoryServer;

/** One test a job of ../shared/JOBS.md, on the running sketch against the stand-in repository server. */
public class CMap3DJobsTest {

    /**
     * Static so that one server serves every test, while each test gets a new sketch in
     * startSketch.
     */
    static RepositoryServer server;
    SketchDriver sketch;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read back with port() wherever a listing URL or an expected feature URL is
        // built, so the tests never rely on a fixed port.
        server = new RepositoryServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startSketch() {
        sketch = SketchDriver.launch();
    }

    @After
    public void closeSketch() {
        sketch.close();
    }

    /**
     * Waits two frames so that the state just set up has been drawn, then samples the pixel on the
     * animation thread so that it cannot change during the read.
     */
    int pixel(int x, int y) {
        sketch.frames(2);
        return sketch.read(() -> sketch.get(x, y));
    }

    void openListing(String url) {
        // The assignment is the Callable's return value; it runs between frames, so the click that
        // follows starts loading from the new URL.
        sketch.read(() -> sketch.repositoryURL = url);
        sketch.click(500, 370);
    }

    void openListing() {
        // The welcome screen is left at drawStage 2 once the listing has loaded; tests that expect
        // a failed load call the one-argument form and wait on their own condition.
        openListing("http://localhost:" + server.port() + "/repositories.xml");
        sketch.until(() -> sketch.drawStage == 2);
    }

    void selectRepository() {
        openListing();
        // Picks the highlighted first repository; drawStage 30 is the engine screen where maps are
        // listed and drawn.
        sketch.click(600, 410);
        sketch.until(() -> sketch.drawStage == 30);
    }

    /** Clicks "add another map..." and the given rows of the species, map set and map lists. */
    void addMap(int species, int mapSet, int map) {
        // The "add another map..." row sits below the listed maps, 15 px per map from y 229: with
        // no maps it is at 229, and with two it is at 259, as clicked directly in the cancel test.
        sketch.click(50, 229 + 15 * sketch.mapList.length);
        sketch.until(() -> sketch.drawStage == 10 && sketch.addMapStage == 0);
        // List rows are 14 px apart from y 156, and the species, map set and map lists are at x
        // 150, 400 and 700. Each pick waits for addMapStage to return to 0 before the next column
        // is clicked.
        sketch.click(150, 156 + 14 * species);
        sketch.until(() -> sketch.addMapStage == 0);
        sketch.click(400, 156 + 14 * mapSet);
        sketch.until(() -> sketch.addMapStage == 0);
        sketch.click(700, 156 + 14 * map);
        sketch.until(() -> sketch.drawStage == 30);
    }

    /** Selects the first repository and adds the first offered wheat consensus map, count times. */
    void showMaps(int count) {
        selectRepository();
        for (int i = 0; i < count; i++) {
            addMap(0, 0, 0);
        }
    }

    CMap3D.Feature feature(String accession) {
        return (CMap3D.Feature) sketch.featureLookup.get(accession);
    }

    CMap3D.CMap map(String accession) {
        return (CMap3D.CMap) sketch.mapLookup.get(accession);
    }

    @Test
    public void startShowsTheWelcomeScreenWithTheConfiguredListing() {
        // A sketch that has only been started shows the welcome screen (drawStage -1) at 1000 by
        // 600, with the default listing URL still in place.
        assertEquals(-1, sketch.drawStage);
        assertEquals(1000, sketch.width);
        assertEquals(600, sketch.height);
        assertEquals("http://localhost:8765/repositories.xml", sketch.repositoryURL);
        assertEquals(sketch.backgroundControl, pixel(352, 355));
    }

    @Test
    public void startLoadsTheListingAndShowsTheFirstRepository() {
        openListing();
        // Index 1 of a repository row is its name. Index 5 is the feature page prefix ending in
        // "?acc=", to which the hover test appends an accession.
        assertEquals(2, sketch.repositoryList.length);
        assertEquals("Cereal Comparative Mapping Demonstration Repository", sketch.repositoryList[0][1]);
        assertEquals("http://localhost:" + server.port() + "/cereal/feature?acc=", sketch.repositoryList[0][5]);
        assertEquals(0, sketch.currentRepository);
        assertEquals(sketch.activeControl, pixel(295, 152));
    }

    @Test
    public void anUnreachableListingReturnsToTheWelcomeScreen() {
        // Nothing answers on port 1, so loading fails; the sketch reports a network error and
        // stays on the welcome screen.
        openListing("http://localhost:1/repositories.xml");
        sketch.until(() -> sketch.repositoryError.length() > 0);
        assertEquals("Cannot connect to repository listing. Network Error.", sketch.repositoryError);
        assertEquals(-1, sketch.drawStage);
    }

    @Test
    public void browsingShowsAndHighlightsTheClickedRepositoryAndOpensItsWebsite() {
        openListing();
        // Repository rows are 14 px apart, so 170 hits the second row: the highlight moves from y
        // 152 to 166.
        sketch.click(200, 170);
        assertEquals(1, sketch.currentRepository);
        assertEquals(sketch.activeControl, pixel(295, 166));
        assertEquals(sketch.backgroundControl, pixel(295, 152));
        // SketchDriver records the link instead of opening a browser, so the test only checks that
        // the website URL was handed to link().
        sketch.click(520, 207);
        assertTrue(sketch.links.contains("http://www.example.org/legume"));
    }

    @Test
    public void selectingARepositoryOpensTheEngineWithItsNameWrapped() {
        selectRepository();
        assertEquals(0, sketch.mapList.length);
        // The wrapped lines joined again give back the whole name plus one trailing space, so
        // wrapping loses no word.
        assertEquals(sketch.repositoryList[0][1] + " ", String.join("", sketch.currentRepositoryEngine));
        assertTrue(sketch.currentRepositoryEngine.length > 1);
        assertEquals(sketch.activeControl, pixel(180, 230));
    }

    @Test
    public void addingMapsWalksSpeciesMapSetsAndMapsAndCancelKeepsThem() {
        selectRepository();
        addMap(0, 0, 0);
        assertArrayEquals(new String[] {"ta1A"}, sketch.mapList);
        assertArrayEquals(new String[] {"Wheat", "Barley"}, sketch.speciesListName);
        assertArrayEquals(new String[] {"ta_consensus", "ta_ssr"}, sketch.mapSetListAcc);
        addMap(0, 0, 0);
        // The second pass picks row 0 again but gets ta2A, because the maps offered no longer
        // include ta1A, which is already shown.
        assertArrayEquals(new String[] {"ta2A", "ta3A", "ta4A", "ta5A"}, sketch.mapsListAcc);
        assertArrayEquals(new String[] {"ta1A", "ta2A"}, sketch.mapList);
        assertEquals("Wheat 2A", map("ta2A").mapName);
        // With two maps listed the add row is at 229 + 15 * 2 = 259; 800,540 is the cancel
        // control, which returns to the engine and leaves the map list unchanged.
        sketch.click(50, 259);
        sketch.until(() -> sketch.drawStage == 10 && sketch.addMapStage == 0);
        sketch.click(800, 540);
        sketch.until(() -> sketch.drawStage == 30);
        assertArrayEquals(new String[] {"ta1A", "ta2A"}, sketch.mapList);
    }

    @Test
    public void mapsAreArrangedAndDrawnWithTiersAndCorrespondences() {
        showMaps(3);
        sketch.frames(2);
        sketch.read(() -> {
            // The (int) casts truncate the float arrangement coordinates before they are compared.
            assertEquals(173, (int) map("ta1A").arrangeX);
            assertEquals(-200, (int) map("ta2A").arrangeZ);
            float[] distances = new float[3];
            for (int i = 0; i < 3; i++) {
                distances[i] = map((String) sketch.drawTable.get(i)).distance;
            }
            // drawTable lists the maps from the largest camera distance down.
            assertTrue(distances[0] >= distances[1] && distances[1] >= distances[2]);
            // The list holds both accessions of each linked feature pair one after the other, so 4
            // entries are two correspondences between ta2A and ta1A.
            assertEquals(4, sketch.correspondence.getCorrespondenceList(sketch.correspondence.getClass("ta2A", "ta1A")).length);
            return null;
        });
        assertTrue(feature("ta1A_f2").hasCorrespondence);
        assertFalse(feature("ta2A_f4").hasCorrespondence);
        assertEquals(1, feature("ta1A_f6").tier);
        assertEquals(2, ((CMap3D.Track) sketch.trackLookup.get("ta1A:QTL")).depth);
        // Two pixels right of a feature that has a correspondence, the correspondence colour is
        // drawn.
        assertEquals(sketch.correspondenceColour, pixel((int) feature("ta1A_f2").x + 2, (int) feature("ta1A_f2").y));
    }

    @Test
    public void theCameraFollowsTheControlsTheMouseAndTheKeys() {
        // R is pressed and released while the welcome screen is still up, before any map is shown,
        // and the rest of the test still runs.
        sketch.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_R, 'r');
        sketch.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_R, 'r');
        showMaps(1);
        // The three controls set rotation to 270, incline to 15 and zoom to about 1.55.
        sketch.click(127, 510);
        assertEquals(270, sketch.rotation);
        sketch.click(50, 500);
        assertEquals(15, sketch.incline);
        sketch.click(165, 520);
        assertEquals(1.55f, sketch.zoomFactor, 0.01f);
        // Each of these pan controls moves the view by 10: the first takes anchorY to -10, the
        // second anchorX to -10.
        sketch.click(100, 370);
        sketch.click(70, 400);
        assertEquals(-10, sketch.anchorY, 0);
        assertEquals(-10, sketch.anchorX, 0);
        // A left drag pans by the mouse movement: +20 and +10 px take the anchors from -10,-10 to
        // 10,0.
        sketch.drag(600, 300, 620, 310, InputEvent.BUTTON1_MASK);
        assertEquals(10, sketch.anchorX, 0);
        assertEquals(0, sketch.anchorY, 0);
        // A right drag turns the camera at half a degree per pixel: +20 px gives rotation 270 to
        // 280 and +10 px gives incline 15 to 10.
        sketch.drag(600, 300, 620, 310, InputEvent.BUTTON3_MASK);
        assertEquals(280, sketch.rotation);
        assertEquals(10, sketch.incline);
        // With shift held, a left drag rotates instead of panning: -20 px gives rotation 280 to
        // 270 and anchorX stays at 10.
        sketch.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        sketch.drag(600, 300, 580, 300, InputEvent.BUTTON1_MASK);
        sketch.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(270, sketch.rotation);
        assertEquals(10, sketch.anchorX, 0);
        // One wheel step raises zoom by about 0.03, from 1.55 to 1.58.
        sketch.wheel(1);
        assertEquals(1.58f, sketch.zoomFactor, 0.01f);
        // From 0.21 a step down would pass 0.2, so zoom stops at its lower bound of exactly 0.2.
        sketch.read(() -> sketch.zoomFactor = 0.21f);
        sketch.wheel(-1);
        assertEquals(0.2f, sketch.zoomFactor, 0);
        // The reset control puts incline, zoom, pan and the rotation control back to their
        // starting values.
        sketch.click(100, 565);
        assertEquals(0, sketch.incline);
        assertEquals(1, sketch.zoomFactor, 0);
        assertEquals(0, sketch.anchorX, 0);
        assertEquals(0, sketch.rotationControl.value(), 0);
        // The pan click takes anchorY to -10 again, so the check after R shows that the key clears
        // the pan.
        sketch.click(100, 370);
        sketch.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_R, 'r');
        assertEquals(0, sketch.anchorY, 0);
    }

    @Test
    public void aTypeToggleHidesAndShowsThatTypeOnEveryMap() {
        showMaps(2);
        // Index 2 of typeList is QTL, and its toggle in the type list is at y 109.
        assertEquals("QTL", sketch.typeList[2]);
        // Toggling a type changes every shown map: QTL features on both ta1A and ta2A hide, while
        // features of other types stay visible.
        sketch.click(20, 109);
        assertFalse(feature("ta1A_f5").visible);
        assertFalse(feature("ta2A_f6").visible);
        assertTrue(feature("ta1A_f1").visible);
        sketch.click(20, 109);
        assertTrue(feature("ta2A_f6").visible);
    }

    @Test
    public void theMapListHidesReversesAndRemovesMaps() {
        showMaps(3);
        // The map list rows are 15 px apart from y 229, and the hide, reverse and remove toggles
        // are at x 20, 37 and 54. This click hides the first map.
        sketch.click(20, 229);
        assertFalse(map("ta1A").isVisible);
        sketch.click(37, 244);
        sketch.frames(2);
        assertTrue(map("ta2A").isReversed);
        // Reversing swaps the map's ends, so its top is drawn below its bottom.
        assertTrue(map("ta2A").topY > map("ta2A").botY);
        // Removing the second map rebuilds the list and its toggles, so two maps and two toggle
        // sets remain.
        sketch.click(54, 244);
        sketch.until(() -> sketch.drawStage == 30);
        assertArrayEquals(new String[] {"ta1A", "ta3A"}, sketch.mapList);
        assertEquals(2, sketch.read(() -> sketch.mapListToggles.length).intValue());
    }

    @Test
    public void hoveringAFeatureShowsItsTooltipAndAClickOpensItsPage() {
        showMaps(1);
        sketch.frames(2);
        int x = (int) feature("ta1A_f3").x;
        int y = (int) feature("ta1A_f3").y;
        // With no hover the pixel where the tooltip would appear shows the 0xff111111 background.
        assertEquals(0xff111111, pixel(x + 22, y + 48));
        // As with nine or more feature types: the hovered DArT feature's type index passes the eight colours.
        sketch.read(() -> sketch.typeList = PApplet.concat(new String[] {"1", "2", "3", "4", "5", "6", "7", "8"}, sketch.typeList));
        // One pixel below the feature's point is still close enough to hover it.
        sketch.moveTo(x, y + 1);
        sketch.until(() -> sketch.focusedFeatures.contains("ta1A_f3"));
        // The tooltip is now drawn over the sampled pixel.
        assertNotEquals(0xff111111, pixel(x + 22, y + 48));
        sketch.click(x, y + 1);
        // Clicking a hovered feature opens the repository's feature prefix followed by its
        // accession.
        assertTrue(sketch.links.contains(sketch.repositoryList[0][5] + "ta1A_f3"));
    }
}

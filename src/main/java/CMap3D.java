/*
 * Interactive 3D viewer for comparative genetic maps, built on Processing, controlP5 and proxml. A
 * per-frame state machine in draw, keyed by drawStage (and by addMapStage inside handleAddMap),
 * leads the user from a splash screen to choosing a repository, then requesting map data over
 * HTTP, then viewing the maps. Each request is started with xmlParser.loadElement, and its reply
 * arrives through xmlEvent, whose process* methods fill the shared arrays and lookup tables and
 * move the stage forward. Map, feature, track and correspondence data sit in HashMaps keyed by
 * accession strings or "map:type" pairs, and drawEngine reads them every frame. An off-screen P3D
 * buffer only projects each map's line ends and is never shown; all lines, labels and tooltips are
 * drawn in 2D on the main canvas.
 */
import controlP5.Bang;
import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlGroup;
import controlP5.ControlListener;
import controlP5.ControlP5;
import controlP5.ControlWindow;
import controlP5.Knob;
import controlP5.ScrollList;
import controlP5.Slider;
import controlP5.Textarea;
import controlP5.Textlabel;
import controlP5.Toggle;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

import proxml.XMLElement;
import proxml.XMLInOut;

public class CMap3D extends PApplet {

    
    //System Defaults
    final int ROTATION_DEFAULT = 0;
    final int INCLINE_DEFAULT = 0;
    final float ZOOMFACTOR_DEFAULT = 1.0f;
    /**
     * Rotation is kept in whole degrees 0..359 by arrayBoundsHandler, and the rotation knob spans
     * the same 0..359 range.
     */
    final int ROTATION_RANGE = 360;
    /**
     * Incline is limited to -30..30 degrees, one less than this value on either side, both in
     * arrayBoundsHandler and in the incline slider's range.
     */
    final int INCLINE_RANGE = 31;
    /**
     * Camera distance is zoomFactor times this, so the zoom range 0.2..2.0 puts the camera 120 to
     * 1200 units from the origin.
     */
    final float BASE_ZOOM = 600f;
    /**
     * Divided by a map's distance from the camera to size its feature ticks; at distance 600 this
     * gives 10 px, before featureScaleHandler clamps the result to 6..18.
     */
    final int FEATURE_SCALE_BASE = 6000;

    final String VERSION = "0.7";

    //Current state variables
    float zoomFactor = ZOOMFACTOR_DEFAULT;
	int rotation = ROTATION_DEFAULT;
	int incline = INCLINE_DEFAULT;
	/**
	 * Accessions of the loaded maps, in the order their controls are listed; toggle and button ids
	 * index into it, so the map list controls are rebuilt whenever it changes.
	 */
	String[] mapList;
	/**
	 * Feature type names from the last map data reply; a type's index here picks its colour from
	 * typeColour and is the id of its visibility toggle.
	 */
	String[] typeList;
	/**
	 * One row per repository from the listing: [0] short name, [1] display name, [2] website, [3]
	 * description with '~' for line breaks, [4] base URL that query strings are appended to, [5]
	 * prefix that a feature accession is appended to when a feature link is opened.
	 */
	String[][] repositoryList;
	float[] tierPopulate;
    boolean globalHasCorres;
	int totalMapCount;
    
    //Data Structures
    HashMap mapLookup;
    /**
     * Feature accession to Feature, shared by all loaded maps; a repeated accession replaces the
     * earlier entry.
     */
    HashMap featureLookup;
    /**
     * Key "mapAcc:type" to the String[] of accessions of single-position features; rangedTyped
     * holds the same for features with a start and a stop.
     */
    HashMap singularTyped;
    HashMap rangedTyped;
    /**
     * Key "mapAcc:type" to the Track holding how many tiers that ranged type needs on that map.
     */
    HashMap trackLookup;
    ControlP5 controlP5;
    MapArranger mapPositions;
    /**
     * Map accessions ordered from farthest to nearest each frame, so nearer maps are painted over
     * farther ones.
     */
    LinkedList drawTable;
    /**
     * Feature accessions under the mouse in the current frame; filled while drawing and read by
     * showTooltip and mousePressed.
     */
    LinkedList focusedFeatures;
    /**
     * Null until a correspondences element has been parsed.
     */
    CorrespondenceClass correspondence;

    float zoomFactorMin = 0.2f;
    float zoomFactorMax = 2.0f;
    /**
     * Drag distance in pixels is integer-divided by this, so a 7 px drag moves 3 steps and a 1 px
     * drag moves nothing.
     */
    int mouseSensitivity = 2;
    /**
     * The wheel's scroll amount is multiplied by this; a scroll amount of 3 changes zoomFactor by
     * 0.03.
     */
    float scrollWheelSensitivity = 0.01f;
    /**
     * Width in pixels left of the view area: projected x coordinates are shifted right by it, and
     * the mouse handlers only act to its right.
     */
    int engineOffset = 200;

    /**
     * Top-level stage of the state machine in draw: -1 splash, 0..2 repository choice, 4 and
     * 18..22 (re)loading map data, 9..10 adding a map, 30 normal viewing.
     */
    int drawStage = -1;
    /**
     * Sub-stage of handleAddMap; 0 means idle, waiting for a list selection.
     */
    int addMapStage = 0;
    int currentRepository = 0;
    /**
     * Index of the next frame of the 31-image loading animation.
     */
    int loadingCount = 0;

    /**
     * Off-screen 800x600 P3D buffer used to project map ends through the camera; its image is
     * never drawn to the canvas.
     */
    PGraphics engine;
    P5Properties config;

    PFont font8;
    PFont font10;
    PFont font12;
    PFont fontTitle;
    PFont currentRepositoryFont;
    PFont messageFont;
    PFont tooltipFont;
    PFont tooltipFontBold;

    XMLElement cmapdata, currentElement, XMLtype, XMLmap, XMLfeature, XMLcorres;
    XMLInOut xmlParser;
    String currentXMLmap, currentXMLtype;
    String repositoryError = "";

    String[] currentRepositoryEngine;

    /**
     * Accession and name arrays filled from the species, map set and map listings; each *Current
     * string holds the accession picked in a list and is sent in the next query. repositoryURL can
     * be replaced from the config file.
     */
    String speciesListAcc[], speciesListName[], mapSetListAcc[], mapsListAcc[], speciesListCurrent, mapSetListCurrent, mapsListCurrent, repositoryURL = "http://cmap3d.example/repositories.xml";

    //Data Display Settings
    int backgroundControl = 0xff333333;
    int activeControl = 0xfffeb101;
    int panelColour = 0xff666666;
    int labelText = 0xffFFFFFF;
    int contentText = 0xff999999;
    int hyperlinkText = 0xff3333ff;
    /**
     * Per-type colours chosen by type index modulo 8, so a ninth type reuses the first colour.
     */
    int[] typeColour = {0xff00A451, 0xff00ABEF, 0xfff7941d, 0xff92268f, 0xffA67c52, 0xff0053A6, 0xffec008c, 0xfffff7a9};

    int correspondenceColour = 0xffff0000;
    int correspondenceLineColour = 0xff660922;
    int mapColour = 0xff999999;
    int defaultColour = 0xffCCCCCC;
    int featureDefaultColour = 0xff6666dd;
    int highlightColour = 0xffffff00;
    int selectedColour = 0xffffff00;

    /**
     * Grey level 64 with alpha 200, a translucent fill for tooltip boxes.
     */
    int tooltipBackground = color(64,200);

    //Fonts to Load
    String sfont8 = "LucidaSans-Typewriter-8.vlw";
    String sfont10 = "LucidaSans-Typewriter-10.vlw";
    String sfont12 = "LucidaSans-Typewriter-12.vlw";

    //Images to Load
    PImage tabWindow, tabNav, engineWindow, version, rotateIcon, removeIcon, visibleIcon, acpfgLogo, qfabLogo, uqLogo;
    PImage[] loading;

    //Temporary Variables
    String mapA, mapB, featA, featB;
    /**
     * Scratch values shared by the drawing loops in drawEngine; they only hold meaning within one
     * map's pass.
     */
    float x1, x2, y1, y2, thisDist, thisFeatureScale;
    int xPressed, yPressed;
    boolean clicked;

    //3D representation related variables
    float anchorX = 0f;
    float anchorY = 0f;
    float anchorZ = 0f;
    /**
     * Model-space length of every map line; each line runs from y = -200 to y = 200 around its
     * map's arranged position.
     */
    float lineHeight = 400f;
    float cameraX = 0f;
    float cameraY = 0f;
    /**
     * Recomputed from zoomFactor at the start of drawEngine, so this start value is replaced
     * before it is used.
     */
    float cameraZ = 600f;

    //Control objects
	Knob rotationControl;
    Slider inclineControl;
   	Slider zoomControl;
   	Button resetControl;
    Button repositorySelect, addMap, cancelAddMap;
    Bang upControl, downControl, leftControl, rightControl;

   	Textlabel objectMoveControl, repositoryNameLabel, repositoryWebsiteLabel, repositoryWebsite, repositoryDescLabel;
   	Textarea repositoryName, repositoryDesc, toolTip;
    ControlGroup navigation, repositoryDetails, mapListGroup, typeListGroup;
    Toggle[] mapListToggles, mapListRotateToggles, typeListToggles;
    Button[] mapListRemove;
    Textlabel[] mapListNames, typeListNames;
    ScrollList repositoryListDisplay;

    RepositoryListListener repositoryListener;
    TypeListListener typeListener;
    MapListListener mapListener;
    MapListRotationListener mapRotationListener;
    MapListRemoveListener mapRemoveListener;
    SpeciesListListener speciesListListener;
    MapSetListListener mapSetListListener;
    MapsListListener mapsListListener;

    //Add map control objects
    ControlWindow addMapWindow;
    ScrollList speciesList, mapSetList, mapsList;

    //Setup function
    public void setup() {
    	// Main canvas is 1000x600; the engine buffer is 800 wide, the space right of engineOffset.
    	size(1000, 600);
        smooth();
        engine = createGraphics(800, 600, P3D);
        frameRate(30);

        //Parse and set configuration parameters
        processConfigFile();

        // Creates controlP5 and the shared listeners before any stage builds widgets that use
        // them.
        configureControllers();

        clicked = false;
        mapLookup = new HashMap();
        featureLookup = new HashMap();
        singularTyped = new HashMap();
        rangedTyped = new HashMap();
        trackLookup = new HashMap();
        drawTable = new LinkedList();
        focusedFeatures = new LinkedList();
        correspondence = null;
        globalHasCorres = false;

        // Wheel zoom only applies over the view area while viewing (stage 30). A negative wheel
        // rotation lowers zoomFactor, moving the camera closer, and a positive one raises it; the
        // result is then clamped to zoomFactorMin..zoomFactorMax.
        frame.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent evt) {
                if (mouseX > engineOffset && drawStage == 30) {
                    if (evt.getWheelRotation() < 0) {
                        engineZoom('o', evt.getScrollAmount() * scrollWheelSensitivity);
                    } else {
                        engineZoom('i', evt.getScrollAmount() * scrollWheelSensitivity);
                    }


                    if (zoomFactor < zoomFactorMin) {
                        zoomFactor = zoomFactorMin;
                    } else if (zoomFactor > zoomFactorMax) {
                        zoomFactor = zoomFactorMax;
                    }
                }
            }
        });
    	

        //Load and configure fonts
        font8 = loadFont(sfont8);
        font10 = loadFont(sfont10);
        font12 = loadFont(sfont12);
        fontTitle = loadFont("fontTitle.vlw");
        messageFont = loadFont("message.vlw");
        tooltipFont = loadFont("tooltipFont.vlw");
        tooltipFontBold = loadFont("tooltipFontBold.vlw");
        currentRepositoryFont = loadFont("selected_repository.vlw");

        //Load images
        tabNav = loadImage("tab_nav_welcome.png");
        rotateIcon = loadImage("rotate.png");
        removeIcon = loadImage("remove.png");
        visibleIcon = loadImage("visible.png");
        tabWindow = loadImage("tab_window.png");
        engineWindow = loadImage("engine_window.png");
        version = loadImage("version.png");
        acpfgLogo = loadImage("acpfg.gif");
        qfabLogo = loadImage("qfab.gif");
        uqLogo = loadImage("uq.png");

        // 31 animation frames at indexes 0..30, read from files numbered 1..31; loadingImage
        // cycles through them.
        loading = new PImage[31];
        for (int i = 0; i <= 30; i++) {
            loading[i] = loadImage("loading/loading00" + (i + 1) + ".png");
        }

        //Initialise XML parser
        xmlParser = new XMLInOut(this);

    } //End of Setup

    //Main draw loop
    public void draw() {
        smooth();
        background(0xff111111);

        // Each case runs once per frame. Stages that start a request move straight to a waiting
        // stage, and the waiting stage only animates until xmlEvent parses the reply and sets the
        // next stage.
        switch (drawStage) {
            // Entered from the splash button; one frame passes here before stage 0 loads the
            // listing.
            case -2:
                drawStage = 0;
                
            break;

            case -1: //Initial Splash Screen Stage

                cursor(ARROW);
                noStroke();
                image(tabWindow, 0, 0);
                image(tabNav, 0, 0);
                image(version, 26, 543);
                image(acpfgLogo, 650, 11);
                textFont(messageFont);
                fill(activeControl);
                textAlign(LEFT);
                text("CMap3D: A 3D visualization tool for comparative genetic maps", 50, 100);
                textFont(currentRepositoryFont);
                fill(mapColour);
                text("Genetic linkage mapping enables the study of genome organisation and the association of heritable traits" +
                " with regions of sequenced genomes and underlying genome sequence variation. Comparative genetic mapping is " +
                "particularly powerful as it allows a translation of information between related genomes and gives an insight " +
                "into genome evolution. A common tool for the storage, comparison and visualisation of genetic maps is CMap. " +
                "However, current map visualisation in CMap is limited to the comparison of adjacent aligned maps. To overcome " +
                "this limitation, we have developed CMap3D, a tool to graphically compare multiple genetic maps in three-" +
                "dimensional space. The CMap3D visualisation tool is based on a client server model ensuring operability with" +
                " current CMap data repositories. This tool can be applied to any species where genetic map information is " +
                "available and enables rapid, direct comparison between multiple aligned maps.", 50, 120, 900, 150);

                fill(backgroundControl);
                rect(350, 353, 300, 40);

                noStroke();
                fill(activeControl);
                // Hovering the start button highlights its label; pressing it moves to stage -2.
                if (mouseX > 350 && mouseX < 650 && mouseY > 353 && mouseY < 393) {
                    fill(labelText);
                    cursor(HAND);

                    if (mousePressed) {
                        drawStage = -2;
                    }
                }

                textFont(messageFont);
                textAlign(CENTER);
                text("START USING CMAP3D", 500, 380);

                textFont(currentRepositoryFont);
                fill(correspondenceColour);
                // Shows the network error left by a failed stage 0 attempt, or nothing.
                text(repositoryError, 500, 410);

                fill(mapColour);

                text("In association with:", 500, 490);
                fill(mapColour);
                image(qfabLogo, 219, 500);
                image (uqLogo, 569, 500);

            break;

            case 0: //Load and parse master repository listing

                // Builds the hidden repository widgets, then starts loading the listing;
                // processRepositoryList shows the widgets and moves to stage 2. Any exception
                // returns to the splash with an error message.
                try {
                    repositoryError = "";
                    initRepositoryControllers();

                    tabNav = loadImage("tab_nav_repository.png");
                    
                    xmlParser.loadElement(repositoryURL);
                    drawStage = 1;

                } catch (Exception e) {
                    repositoryError = "Cannot connect to repository listing. Network Error.";
                    drawStage = -1;
                }

            break;

            case 1: //Loading Screen
                loadingImage(500, 300);
            break;

            case 2: //Draw Repository Details

                drawTabWindow();

                repositoryDesc.setHeight(150);

                // The website text is taken as about 6 px per character to size its clickable box.
                // Clearing mousePressed after opening keeps a held button from opening the link
                // again on every frame.
                if (mouseX > 500 && mouseX < 500 + (repositoryList[currentRepository][2].length() * 6) && mouseY > 200 && mouseY < 215) {
                    cursor(HAND);

                    if (mousePressed) {
                        link(repositoryList[currentRepository][2]);
                        mousePressed = false;
                    }

                } else {
                    cursor(ARROW);
                }

            break;

            case 4: //Remove Repository Selection and Load Maps List
                // Wraps the repository name for the view panel, removes the repository widgets and
                // starts with no maps, so stage 20 requests map data without any map accession.
                calculateCurrentRepositoryEngine();
                drawEngineWindow();
                loadingImage(600, 300);
                
                repositoryListDisplay.remove();
                repositoryDetails.remove();
                
                mapList = new String[0];
                typeList = new String[0];

                drawStage = 20;

            break;

            // Takes down the view's panels before handleAddMap builds the three selection lists.
            case 9: //Remove add map button and controls
                typeListGroup.remove();
                mapListGroup.remove();
                navigation.remove();

                drawStage = 10;
            break;

            case 10: //Intermediate step, load add map controls
                drawTabWindow();
                handleAddMap();
            break;

            // Leaves the add-map screen, after a cancel or after a map is picked, and reloads map
            // data for the current mapList.
            case 18: //Remove add map controls and replace engine
                drawEngineWindow();
                loadingImage(600, 300);

                speciesList.remove();
                mapSetList.remove();
                mapsList.remove();
                cancelAddMap.remove();

                drawStage = 20;
            break;

            // Reached after a map is removed; the map list controls carry mapList indexes as ids,
            // so they are removed here and rebuilt in stages 20 and 22.
            case 19:
                drawEngineWindow();
                loadingImage(600, 300);
            
                typeListGroup.remove();
                mapListGroup.remove();
                navigation.remove();

                drawStage = 20;
            break;

            case 20: //Load and parse map list to features

                try {
                    drawEngineWindow();
                    loadingImage(600, 300);

                    // A fresh navigation group is built on each reload and stays hidden until
                    // stage 22.
                    initNavigationControllers();
                    
                    // For mapList [a, b] the query becomes
                    // ?action=get_map_data;map_acc0=a;map_acc1=b, appended to the base URL in
                    // column 4 of the repository row.
                    String loadMapList = "?action=get_map_data;";

                    for (int i = 0; i < mapList.length; i++) {
                        loadMapList += "map_acc" + i + "=" + mapList[i];
                        if (i != mapList.length-1) {loadMapList += ";";}
                    }

                    xmlParser.loadElement(repositoryList[currentRepository][4] + loadMapList);
                    drawStage = 21;

                } catch (Exception e) {
                    // On failure the stage stays at 20, so the request is tried again next frame.
                    println("ERROR LOADING XML");
                }

            break;

            case 21: //Loading screen
                drawEngineWindow();
                loadingImage(600, 300);
                
            break;

            // processXML has filled typeList and mapList by now, so the type and map list controls
            // can be built to match them.
            case 22: //Initialise and draw engine
                drawEngineWindow();
                loadingImage(600, 300);

                initTypeListControllers();
                initMapListControllers();

                navigation.setVisible(true);
                drawStage = 30;

            break;

            case 30: //Main draw loop
                // drawEngine is skipped when no maps are loaded; the view then shows a
                // getting-started message with an arrow toward the add map button.
                if(mapList.length > 0) {
					drawEngine();
                }

                drawEngineWindow();

                // Column icons above the visible, reverse and remove controls, kept aligned with
                // wherever the map list group sits.
                image(visibleIcon, 15, mapListGroup.position().y() + 5);
                image(rotateIcon, 32, mapListGroup.position().y() + 5);
                image(removeIcon, 49, mapListGroup.position().y() + 5);

                if (mapList.length == 0) {
                    textAlign(LEFT);
                    textFont(messageFont);
                    fill(mapColour);
                    text("Getting Started", 250, 215);
                    textFont(currentRepositoryFont);
                    text("This is the viewing engine for CMAP3D's comparative map viewer. To start comparing maps, you first need\nto add maps to the viewing engine. To add a map, click on the [ADD ANOTHER MAP...] button to the left.", 250, 235);
                    stroke(activeControl);
                    strokeCap(SQUARE);
                    strokeWeight(6);
                    line(140, 230, 230, 230);
                    strokeCap(ROUND);
                    noStroke();
                    fill(activeControl);
                    triangle(130, 230, 150, 220, 150, 240);
                }

            break;


        }

    	
        textFont(font12);
    	
    }

    /**
     * Sub-state machine for the add-map screen, run once per frame from stage 10. Request stages
     * 5, 11 and 16 start a query and move to a waiting stage that animates a small spinner. The
     * matching process* method then sets a fill stage (7, 13 or 18), which adds one list item per
     * accession and returns to 0 until a list pick sets the next stage: a species leads to 10, a
     * map set to 15, and a map ends the screen through MapsListListener.
     */
    public void handleAddMap() {

        switch (addMapStage) {

            case 1: //Map list from repository cancelled, add species locater
                initAddMapWindow();
                addSpeciesList();

                addMapStage = 5;
            break;

            case 5:
                loadingImage(180, 160, 20);

                try {
                    xmlParser.loadElement(repositoryList[currentRepository][4] + "?action=get_species");
                    addMapStage = 6;
                } catch (Exception e) {
                    println("ERROR LOADING XML");
                }

            break;

            case 6: //Loading
                loadingImage(180, 160, 20);
            break;

            case 7:
                // Item values are array indexes, which the list listeners use to look up the
                // accession.
                for (int i = 0; i < speciesListName.length; i++) {
                    speciesList.addItem(speciesListName[i], i).addListener(speciesListListener);
                }

                addMapStage = 0;
            break;

            case 10:
                addMapSetList();
                addMapsList();

                addMapStage = 11;
            break;

            case 11:
                loadingImage(440, 160, 20);

                try {
                    String mapLocate = "";

                    // Every loaded map accession is passed as refN, e.g. ;ref0=a;ref1=b for
                    // mapList [a, b]; an empty mapList adds nothing.
                    if (mapList.length > 0) {
                        for (int i = 0; i < mapList.length; i++) {
                            mapLocate += ";ref" + i + "=" + mapList[i];
                        }
                    }
                    xmlParser.loadElement(repositoryList[currentRepository][4] + "?action=get_map_sets;species_acc=" + speciesListCurrent + mapLocate);
                    addMapStage = 12;
                } catch (Exception e) {
                    println("ERROR LOADING XML");
                }
            break;

            case 12:
                loadingImage(440, 160, 20);
            break;

            case 13:
                for (int i = 0; i < mapSetListAcc.length; i++) {
                    mapSetList.addItem(mapSetListAcc[i], i).addListener(mapSetListListener);
                }
                
                addMapStage = 0;
            break;

            case 15:
                addMapsList();
                addMapStage = 16;
            break;

            case 16:
                loadingImage(750, 160, 20);

                try {
                    String mapLocate = "";

                    if (mapList.length > 0) {
                        for (int i = 0; i < mapList.length; i++) {
                            mapLocate += ";ref" + i + "=" + mapList[i];
                        }
                    }
                    xmlParser.loadElement(repositoryList[currentRepository][4] + "?action=get_maps;map_set_acc=" + mapSetListCurrent + mapLocate);
                    addMapStage = 17;
                } catch (Exception e) {
                    println("ERROR LOADING XML");
                }

            break;

            case 17: //Loading screen
                loadingImage(750, 160, 20);
            break;

            case 18:
                for (int i = 0; i < mapsListAcc.length; i++) {
                    mapsList.addItem(mapsListAcc[i], i).addListener(mapsListListener);
                }

                addMapStage = 0;
            break;
        }
    }

    /**
     * Draws the loaded maps each frame in three passes. The first projects each map's line ends
     * through the 3D camera, stores the screen points and camera distance on its CMap, and orders
     * drawTable from farthest to nearest. The second, in that order, draws map lines, names,
     * feature ticks, ranged feature bars and correspondence lines, and records features under the
     * mouse in focusedFeatures. The third draws singular feature names, then showTooltip describes
     * the focused features. It is only called with at least one map.
     */
    public void drawEngine() {

        engine.beginDraw();
        engine.background(0xff333333); //crucial
        engine.fill(255);
        engine.stroke(255, 102, 0);
        
        // Rotation and incline are brought back into range before they feed the transform below.
        arrayBoundsHandler();

        cameraZ = zoomFactor * BASE_ZOOM;
        // The camera looks at the origin from (cameraX, cameraY, cameraZ), with the same up vector
        // as Processing's default camera.
        engine.camera(cameraX, cameraY, cameraZ, 0, 0, 0, 0, 1, 0);
        
        engine.pushMatrix();
        // Moves, tilts and turns the whole set of maps: the anchor shifts it, incline rotates
        // about x and rotation about y, both in degrees.
        engine.translate(anchorX, anchorY, anchorZ);
        engine.rotateX(radians(incline));
        engine.rotateY(radians(rotation));

        drawTable.clear();
        focusedFeatures.clear();

        for (int i = 0; i < mapList.length; i++) {
            boolean inserted = false;
            int insertAt = 1;
            float dist;

            engine.pushMatrix();
            // Places this map at its spot on the circle from MapArranger.
            engine.translate(((CMap)mapLookup.get(mapList[i])).arrangeX, 0, ((CMap)mapLookup.get(mapList[i])).arrangeZ);

            // World position of the map's base, from modelX/Y/Z of the local origin; its distance
            // to the camera sets both the draw order and the feature scale.
            dist = dist(engine.modelX(0f,0f,0f), engine.modelY(0f,0f,0f), engine.modelZ(0f,0f,0f),cameraX, cameraY, cameraZ);
            ((CMap)mapLookup.get(mapList[i])).distance = dist;
            
            // Top and bottom screen points are the projections of y = -200 and y = 200, shifted
            // right by engineOffset; a reversed map swaps them, so its features are laid out from
            // the other end.
            if(!((CMap)mapLookup.get(mapList[i])).isReversed) {
                ((CMap)mapLookup.get(mapList[i])).topX = engine.screenX(0, -(lineHeight/2), 0) + engineOffset;
			    ((CMap)mapLookup.get(mapList[i])).topY = engine.screenY(0, -(lineHeight/2), 0);		
			    ((CMap)mapLookup.get(mapList[i])).botX = engine.screenX(0,lineHeight/2,0) + engineOffset;
			    ((CMap)mapLookup.get(mapList[i])).botY = engine.screenY(0,lineHeight/2,0);
            } else {
                ((CMap)mapLookup.get(mapList[i])).botX = engine.screenX(0, -(lineHeight/2), 0) + engineOffset;
			    ((CMap)mapLookup.get(mapList[i])).botY = engine.screenY(0, -(lineHeight/2), 0);		
			    ((CMap)mapLookup.get(mapList[i])).topX = engine.screenX(0,lineHeight/2,0) + engineOffset;
			    ((CMap)mapLookup.get(mapList[i])).topY = engine.screenY(0,lineHeight/2,0);
            }

                //DEPTH SORTING ALGORITHM
                if (i == 0) {
                    // Example of the ordering: distances 500, 700, 600 in that order give [500],
                    // then [700, 500], then 600 is placed at index 1, giving [700, 600, 500].
                    drawTable.add(mapList[i]);
                    
                } else if (dist <= ((CMap)mapLookup.get(drawTable.getLast())).distance) {
                    drawTable.addLast(mapList[i]);
                    
                } else if (dist > ((CMap)mapLookup.get(drawTable.getLast())).distance) {
                    
                    if (dist >= ((CMap)mapLookup.get(drawTable.getFirst())).distance) {
                        drawTable.addFirst(mapList[i]);
                            
                    } else { //dist < drawTable.getFirst
                        // Only reached when dist lies between the nearest and farthest entries, so
                        // walking from index 1 always finds an entry nearer than this map and the
                        // loop ends.
                        while (!inserted) {
                            if (dist > ((CMap)mapLookup.get(drawTable.get(insertAt))).distance) {
                                drawTable.add(insertAt, mapList[i]);
                                inserted = true;
                            } else {
                                insertAt++;
                            }
                        }
                    }
                }

                engine.popMatrix();
        }

        engine.popMatrix();
        engine.endDraw();
        // The controlP5 text area is hidden each frame; showTooltip draws the tooltip boxes
        // itself.
        toolTip.setVisible(false);

        //Line Drawing
        for (int i = 0; i < mapList.length; i++) {

            stroke(mapColour);
            strokeWeight(4f);
            // drawTable order, so farther maps are painted first.
            mapA = (String)drawTable.get(i);

            if(((CMap)mapLookup.get(mapA)).isVisible) {
                x1 = ((CMap)mapLookup.get(mapA)).topX;
                y1 = ((CMap)mapLookup.get(mapA)).topY;
                x2 = ((CMap)mapLookup.get(mapA)).botX;
                y2 = ((CMap)mapLookup.get(mapA)).botY;
                thisDist = ((CMap)mapLookup.get(mapA)).distance;
                // Tick width for this map's features, e.g. 6000 / 400 = 15 px for a map 400 units
                // away, clamped to 6..18 by featureScaleHandler.
                thisFeatureScale = featureScaleHandler(FEATURE_SCALE_BASE / thisDist);

                line(x1, y1, x2, y2);

                // Horizontal spacing for ranged tracks: each ranged type on this map shifts the
                // next one right by 3 px per tier it uses.
                int trackOffset = 0;

                //Map Name
                noStroke();
                fill(mapColour);
                textFont(font12);
                textAlign(CENTER);

                // The name sits above the end projected from y = -200: x1,y1 normally, x2,y2 when
                // the map is reversed.
                if(!((CMap)mapLookup.get(mapA)).isReversed) {
                    text(((CMap)mapLookup.get(mapA)).mapName, x1, y1 - 20);
                } else {
                    text(((CMap)mapLookup.get(mapA)).mapName, x2, y2 - 20);
                }

                // FEATURE DRAWING//
                textFont(font10);
                textAlign(LEFT);

                for (int j = 0; j < typeList.length; j++) {

                    // Feature lists are keyed by "mapAcc:type"; a map with no features of a type
                    // has no entry and is skipped.
                    if (singularTyped.get(mapA+":"+typeList[j]) != null) {

                        for (int k = 0; k < ((String[])singularTyped.get(mapA+":"+typeList[j])).length; k++) {

                            String thisFeature = ((String[])singularTyped.get(mapA+":"+typeList[j]))[k];

                            float startOffset = ((Feature)featureLookup.get(thisFeature)).startOffset;

                            pushMatrix();
                            translate(x1, y1);
                            pushMatrix();
                            // The position along the line is interpolated from the top point by
                            // startOffset, e.g. 0.25 puts the tick a quarter of the way to the
                            // bottom point; screenX/screenY read back that point.
                            translate((x2-x1)*startOffset, (y2-y1)*startOffset);
                            ((Feature)featureLookup.get(thisFeature)).x = screenX(0,0);
                            ((Feature)featureLookup.get(thisFeature)).y = screenY(0,0);
						    popMatrix();
                            popMatrix();

                            strokeWeight(2.0f);
                            // Colour priority: type colour, then the correspondence colour, then
                            // the highlight when hovered.
                            stroke(typeColour[j%8]);

                            if(((Feature)featureLookup.get(thisFeature)).visible) {

                                if(((Feature)featureLookup.get(thisFeature)).hasCorrespondence) {
                                    stroke(correspondenceColour);
                                }

                                // The hit box is the tick's width across and 3 px down from the
                                // tick.
                                if(mouseX >= (((Feature)featureLookup.get(thisFeature)).x - thisFeatureScale/2) &&
                                    mouseX <= (((Feature)featureLookup.get(thisFeature)).x + thisFeatureScale/2) &&
                                    mouseY <= (((Feature)featureLookup.get(thisFeature)).y + 3f) && 
                                    mouseY >= ((Feature)featureLookup.get(thisFeature)).y) {
                                    focusedFeatures.add(thisFeature);
                                    stroke(highlightColour);
                                }

                                line(((Feature)featureLookup.get(thisFeature)).x + thisFeatureScale/2,
                                    ((Feature)featureLookup.get(thisFeature)).y,
                                    ((Feature)featureLookup.get(thisFeature)).x - thisFeatureScale/2,
                                    ((Feature)featureLookup.get(thisFeature)).y);
                            }
                        }
                    }

                    if (rangedTyped.get(mapA+":"+typeList[j]) != null) {

                        for (int k = 0; k < ((String[])rangedTyped.get(mapA+":"+typeList[j])).length; k++) {

                            String thisFeature = ((String[])rangedTyped.get(mapA+":"+typeList[j]))[k];

                            float startOffset = ((Feature)featureLookup.get(thisFeature)).startOffset;
                            float stopOffset = ((Feature)featureLookup.get(thisFeature)).stopOffset;
                            
                            pushMatrix();
                            // Ranged bars sit 10 px right of the line plus the track offset, and
                            // each tier adds another third of the tick width.
                            translate(x1 + 10 + (3*trackOffset), y1);
                            pushMatrix();
                            translate((x2-x1)*startOffset, (y2-y1)*startOffset);
                            ((Feature)featureLookup.get(thisFeature)).x = screenX(0,0) + (thisFeatureScale/3)*((Feature)featureLookup.get(thisFeature)).tier;
                            ((Feature)featureLookup.get(thisFeature)).y = screenY(0,0);
                            pushMatrix();
                            // The stop translation is nested inside the start one, which is why
                            // stopOffset holds the feature's length as a fraction of the map, not
                            // its end position.
                            translate((x2-x1)*stopOffset, (y2-y1)*stopOffset);
                            ((Feature)featureLookup.get(thisFeature)).endX = screenX(0,0) + (thisFeatureScale/3)*((Feature)featureLookup.get(thisFeature)).tier;
                            ((Feature)featureLookup.get(thisFeature)).endY = screenY(0,0);
                            popMatrix();
                            popMatrix();
                            popMatrix();

                            strokeWeight(2.0f);
                            stroke(typeColour[j%8]);

                            if(((Feature)featureLookup.get(thisFeature)).visible) {

                                if(((Feature)featureLookup.get(thisFeature)).hasCorrespondence) {
                                    stroke(correspondenceColour);
                                }

                                float thisX = ((Feature)featureLookup.get(thisFeature)).x;
                                float thisY = ((Feature)featureLookup.get(thisFeature)).y;
                                float thisEndX = ((Feature)featureLookup.get(thisFeature)).endX;
                                float thisEndY = ((Feature)featureLookup.get(thisFeature)).endY;
                                
                                // Hover test for a slanted bar. mouseY must lie between the bar's
                                // ends (y to endY, or endY to y on a reversed map, where the bar
                                // runs upward). mouseX must be within 1 px left and 3 px right of
                                // the bar's x at that height, found by inverting its slope.
                                if(!((CMap)mapLookup.get(mapA)).isReversed && 
                                    mouseY > ((Feature)featureLookup.get(thisFeature)).y &&
                                    mouseY < ((Feature)featureLookup.get(thisFeature)).endY &&
                                    mouseX > (mouseY - thisY) / ((thisEndY - thisY) / (thisEndX - thisX)) + thisX - 1 &&
                                    mouseX < (mouseY - thisY) / ((thisEndY - thisY) / (thisEndX - thisX)) + thisX + 3 ||
                                    ((CMap)mapLookup.get(mapA)).isReversed && 
                                    mouseY < ((Feature)featureLookup.get(thisFeature)).y &&
                                    mouseY > ((Feature)featureLookup.get(thisFeature)).endY &&
                                    mouseX > (mouseY - thisY) / ((thisEndY - thisY) / (thisEndX - thisX)) + thisX - 1 &&
                                    mouseX < (mouseY - thisY) / ((thisEndY - thisY) / (thisEndX - thisX)) + thisX + 3) {
                                    noStroke();
                                    fill(backgroundControl);
                                    focusedFeatures.add(thisFeature);

                                    stroke(highlightColour);
                                }

                                line(((Feature)featureLookup.get(thisFeature)).x, ((Feature)featureLookup.get(thisFeature)).y,
                                ((Feature)featureLookup.get(thisFeature)).endX, ((Feature)featureLookup.get(thisFeature)).endY);
                            }
                        }

                        // Uses the Track stored for this map and type; its depth is the tier count
                        // from processXML.
                        trackOffset += ((Track)trackLookup.get(mapA+":"+typeList[j])).depth;
                    }
                }


                if(mapList.length > 0) {
                    fill(255, 102, 0);
                    strokeWeight(1.0f);
                    stroke(correspondenceLineColour);

                    //CORRESPONDENCE DRAWING
                    for (int j = 0; j < i; j++) {

                        // Each pair of maps is handled once, when the later-drawn map of the pair
                        // is reached, so both have screen points from this frame; pairs where
                        // either map is hidden are skipped.
                        mapB = (String)drawTable.get(j);
                        if (correspondence.getCorrespondenceList(correspondence.getClass(mapA, mapB)).length > 0 &&
                            ((CMap)mapLookup.get(mapA)).isVisible  &&
                            ((CMap)mapLookup.get(mapB)).isVisible) {

                            String[] corres = correspondence.getCorrespondenceList(correspondence.getClass(mapA, mapB));

                            // The list holds feature accessions in pairs, A at even and B at odd
                            // indexes; a line joins their screen points when both features are
                            // visible.
                            for (int k = 0; k < corres.length; k+=2) {

                                featA = corres[k];
                                featB = corres[k+1];
                                
                                if(((Feature)featureLookup.get(featA)).visible &&
                                    ((Feature)featureLookup.get(featB)).visible) {

                                    line(((Feature)featureLookup.get(featA)).x, ((Feature)featureLookup.get(featA)).y,
                                    ((Feature)featureLookup.get(featB)).x, ((Feature)featureLookup.get(featB)).y);
                                }
                            }
                        }
                    }
                }

            }
        }

		// Names are drawn in a separate pass after all lines, so no line is drawn over a label.
		for(int i = 0; i<mapList.length; i++) {

			// DRAW FEATURE NAMES //
            mapA = (String)drawTable.get(i);
            
            if(((CMap)mapLookup.get(mapA)).isVisible) {

                thisDist = ((CMap)mapLookup.get(mapA)).distance;
                thisFeatureScale = featureScaleHandler(FEATURE_SCALE_BASE / thisDist);

                noStroke();
                
                // Font follows tick size: font8 up to 10 px, font10 above 10, font12 above 14.
                if (thisFeatureScale >= 6) {textFont(font8);}
                if (thisFeatureScale > 10) {textFont(font10);}
                if (thisFeatureScale > 14) {textFont(font12);}

			//Draw Singular Type Names//
                for (int j = 0; j < typeList.length; j++) {

                    // Only singular features get name labels, right-aligned 5 px left of their
                    // tick, with the same hover and correspondence colours as the tick.
                    if(singularTyped.get(mapA+":"+typeList[j]) != null) {

                        textAlign(RIGHT);
                        fill(defaultColour);

                        for (int k = 0; k < ((String[])singularTyped.get(mapA+":"+typeList[j])).length; k++) {

                            String thisFeature = ((String[])singularTyped.get(mapA+":"+typeList[j]))[k];

                            if(((Feature)featureLookup.get(thisFeature)).visible) {

                                if(((Feature)featureLookup.get(thisFeature)).hasCorrespondence) {
                                    fill(correspondenceColour);
                                }

                                if(mouseX >= (((Feature)featureLookup.get(thisFeature)).x - thisFeatureScale/2) &&
                                    mouseX <= (((Feature)featureLookup.get(thisFeature)).x + thisFeatureScale/2) &&
                                    mouseY <= (((Feature)featureLookup.get(thisFeature)).y + 3f) && 
                                    mouseY >= ((Feature)featureLookup.get(thisFeature)).y) {
                                    fill(highlightColour);
                                }

                                text(((Feature)featureLookup.get(thisFeature)).featureName, ((Feature)featureLookup.get(thisFeature)).x - 5, ((Feature)featureLookup.get(thisFeature)).y);
                                // Fill is reset after each label so a highlight or correspondence
                                // colour does not carry over to the next one.
                                fill(defaultColour);
                            }
                        }
                    }
                }
            }
		}

        strokeWeight(1f);
        fill(backgroundControl);
        stroke(panelColour);
        rectMode(CORNER);

        showTooltip();

        if (toolTip.isVisible()) {
            rect(mouseX+5, mouseY, 110, 50);
        }

    }

    //Draw Engine Functions

    public void arrayBoundsHandler() {

        // Rotation out of range jumps to the opposite end rather than by its overshoot, so 363
        // becomes 0 and -4 becomes 359; incline is clamped to -30..30.
        if (rotation >= ROTATION_RANGE) {rotation = 0;}
		if (rotation < 0) {rotation = ROTATION_RANGE - 1;}
		if (incline >= INCLINE_RANGE) {incline = INCLINE_RANGE - 1;}
		if (incline <= -INCLINE_RANGE) {incline = 1 - INCLINE_RANGE;}
    }

    /**
     * Clamps a feature tick size to 6..18 px; e.g. 4 becomes 6, 12 stays 12, and 25 becomes 18.
     */
    public float featureScaleHandler(float scale) {

        if (scale < 6) {
            return 6;
        } else {

            if (scale > 18) {
                return 18;
            } else {
                return scale;
            }
        }
    }

    /**
     * Right-aligned display name of the repository in the tab header.
     */
    public void drawCurrentRepositoryTab() {
        fill(activeControl);
        textAlign(RIGHT);
        textFont(currentRepositoryFont);
        text(repositoryList[currentRepository][1], 985, 43);
    }

    public void drawCurrentRepositoryEngine() {
        fill(activeControl);
        textAlign(LEFT);
        textFont(currentRepositoryFont);
        // One wrapped line every 15 px, as split by calculateCurrentRepositoryEngine.
        for (int i = 0; i < currentRepositoryEngine.length; i++) {
            text(currentRepositoryEngine[i], 15, 30 + (i * 15));
        }
    }

    /**
     * Word-wraps the repository's display name to 170 px. Words are added with a trailing space;
     * once the line gets too wide, it is emitted without the last word, which then starts the next
     * line. The font is set first because textWidth measures with the current font.
     */
    public void calculateCurrentRepositoryEngine() {
        textAlign(LEFT);
        textFont(currentRepositoryFont);
        int lines = 0;

        currentRepositoryEngine = new String[0];

        String[] words = split(repositoryList[currentRepository][1], ' ');
        String build = "";

        for (int i = 0; i < words.length; i++) {
            build += words[i] + " ";

            if (textWidth(build) > 170) {
                currentRepositoryEngine = append(currentRepositoryEngine, build.substring(0,build.length() - (words[i].length() + 1)));

                build = words[i] + " ";
                lines++;
            }
        }

        currentRepositoryEngine = append(currentRepositoryEngine, build);
    }

    /**
     * Draws the next animation frame at full size and advances once per call, so the spinner's
     * speed follows the frame rate; after index 30 it returns to 0.
     */
    public void loadingImage(int x, int y) {
        image(loading[loadingCount], x, y);

        loadingCount++;

        if (loadingCount > 30) {loadingCount = 0;}
    }

    /**
     * Same, with the frame scaled to size by size pixels.
     */
    public void loadingImage(int x, int y, int size) {
        image(loading[loadingCount], x, y, size, size);

        loadingCount++;

        if (loadingCount > 30) {loadingCount = 0;}
    }

    public void drawTabWindow() {
        image(tabWindow, 0, 0);
        image(tabNav, 0, 0);
        image(version, 26, 543);
        drawCurrentRepositoryTab();
    }

    public void drawEngineWindow() {
        drawCurrentRepositoryEngine();
        image(engineWindow, 0, 0);
        image(version, 910, 560);
    }

    /**
     * Draws one rounded box per feature under the mouse, stacked 55 px apart from the pointer, all
     * as wide as the widest text. The first loop only measures, names in the bold font and
     * positions and types in the regular font; the second draws. Nothing is shown while a mouse
     * button is down.
     */
    public void showTooltip() {

        if (focusedFeatures.size() > 0 && !mousePressed) {

            noStroke();
            textAlign(LEFT);
            ellipseMode(CENTER);

            float tooltipWidth = 0;

            for (int i = 0; i < focusedFeatures.size(); i++) {

                String thisFeature = (String)focusedFeatures.get(i);
                String thisName = ((Feature)featureLookup.get(thisFeature)).featureName;
                String thisPosition = "";
                String thisType = ((Feature)featureLookup.get(thisFeature)).featureType;

                // Ranged features show start and stop, e.g. 12.5 and 20.0 with unit u give "12.5u
                // - 20.0u"; singular ones show only the start.
                if (((Feature)featureLookup.get(thisFeature)).hasRange) {
                    thisPosition = ((Feature)featureLookup.get(thisFeature)).start + ((Feature)featureLookup.get(thisFeature)).featureUnit + " - " +
                    ((Feature)featureLookup.get(thisFeature)).stop + ((Feature)featureLookup.get(thisFeature)).featureUnit;
                } else {
                    thisPosition = ((Feature)featureLookup.get(thisFeature)).start + ((Feature)featureLookup.get(thisFeature)).featureUnit;
                }

                textFont(tooltipFontBold);
                if (textWidth(thisName) > tooltipWidth) {
                    tooltipWidth = textWidth(thisName);
                }

                textFont(tooltipFont);
                if (textWidth(thisPosition) > tooltipWidth) {
                    tooltipWidth = textWidth(thisPosition);
                }

                if (textWidth(thisType) > tooltipWidth) {
                    tooltipWidth = textWidth(thisType);
                }
            }
                
            for (int i = 0; i < focusedFeatures.size(); i++) {

                String thisFeature = (String)focusedFeatures.get(i);
                String thisName = ((Feature)featureLookup.get(thisFeature)).featureName;
                String thisPosition = "";
                String thisType = ((Feature)featureLookup.get(thisFeature)).featureType;

                if (((Feature)featureLookup.get(thisFeature)).hasRange) {
                    thisPosition = ((Feature)featureLookup.get(thisFeature)).start + ((Feature)featureLookup.get(thisFeature)).featureUnit + " - " +
                    ((Feature)featureLookup.get(thisFeature)).stop + ((Feature)featureLookup.get(thisFeature)).featureUnit;
                } else {
                    thisPosition = ((Feature)featureLookup.get(thisFeature)).start + ((Feature)featureLookup.get(thisFeature)).featureUnit;
                }

                int typeID = 0;
                boolean typeFound = false;
                        
                // Finds the type's index for its colour; the feature's type must be present in
                // typeList for this loop to end.
                while (!typeFound) {
                    if (typeList[typeID].equals(thisType)){
                        typeFound = true;
                    } else {
                        typeID++;
                    }
                }
                
                
                pushMatrix();

                // Boxes that would cross the canvas edge are drawn left of the pointer
                // instead.
                if (mouseX+30+tooltipWidth > width) {
                    translate(mouseX - tooltipWidth - 30, mouseY + (55 *i));
                } else {
                    translate(mouseX + 10, mouseY + (55 *i));
                }
                
                fill(tooltipBackground);


                // Box shape: a central rectangle tooltipWidth by 50, 10 px side strips, and four
                // quarter arcs of radius 10 filling the corners.
                rect(10,0, tooltipWidth,50);
                rect(0,10, 10, 30);
                rect(10 + tooltipWidth, 10, 10, 30);

                arc(10, 10, 20, 20, PI, PI+HALF_PI);
                arc(10+tooltipWidth, 10, 20, 20, PI+HALF_PI, 0);

                arc(10+tooltipWidth, 40, 20, 20, 0, HALF_PI);
                arc(10, 40, 20, 20, HALF_PI, PI);

                textFont(tooltipFontBold);
                fill(labelText);

                if (((Feature)featureLookup.get(thisFeature)).hasCorrespondence) {
                    fill(correspondenceColour);
                }
                text(thisName, 10, 15);

                stroke(labelText);

                if (((Feature)featureLookup.get(thisFeature)).hasCorrespondence) {
                    stroke(correspondenceColour);
                }
                strokeWeight(1f);
                // Underline beneath the name, as wide as the name in the bold font.
                line(10, 17, 10+textWidth(thisName), 17);
                noStroke();
                fill(labelText);
                textFont(tooltipFont);
                text(thisPosition, 14, 30);
                fill(typeColour[typeID%8]);
                text(thisType, 14, 40);
                popMatrix();
            }

            
        }
    }

    //Configuration and Control Functions

    public void processConfigFile() {
        
        // Reads config.properties through openStream, using the keys net.proxy.enable,
        // net.proxy.host, net.proxy.port and repos.master.url. Setting the http.proxyHost and
        // http.proxyPort system properties routes the JVM's later HTTP connections, the XML
        // requests among them, through the proxy.
        try (InputStream configStream = openStream("config.properties")) {

            config = new P5Properties();

			// If the file cannot be opened or parsed, nothing below is applied and repositoryURL
			// keeps its default from startup.
			config.load(configStream);

            boolean ENABLE_PROXY = config.getBooleanProperty( "net.proxy.enable" , false);
            String PROXY_HOST = config.getStringProperty( "net.proxy.host" , "" );
            String PROXY_PORT = config.getStringProperty("net.proxy.port", "8080");
            // Defaults to the URL already in the field, so a missing key leaves it unchanged.
            repositoryURL = config.getStringProperty("repos.master.url", repositoryURL);

            if (ENABLE_PROXY) {
                System.setProperty("http.proxyHost",PROXY_HOST);
                System.setProperty("http.proxyPort",PROXY_PORT);
            }
                
        } catch (Exception e) {
            println("Error reading config file, defaults used");
        }
    }

    /**
     * Properties with typed getters: the default is turned into a string so the same parse runs
     * whether or not the key is present.
     */
    class P5Properties extends Properties {

        public boolean getBooleanProperty(String which, boolean def) {
            return parseBoolean(getProperty(which, ""+def));
        }

        public int getIntProperty(String which,int def) {
            return parseInt(getProperty(which,""+def));
        }

        public float getFloatProperty(String which,float def) {
            return parseFloat(getProperty(which,""+def));
        }

        public String getStringProperty(String which,String def) {
            return getProperty(which,def);
        }
    }

    /**
     * Builds one colour toggle and label per type, 15 px apart; each toggle's id is the type index
     * that TypeListListener uses, and all start on.
     */
    public void initTypeListControllers() {

        typeListGroup = controlP5.addGroup("typelist", 15, 70, 185);
        typeListToggles = new Toggle[typeList.length];
        typeListNames = new Textlabel[typeList.length];

        if (typeList.length > 0) {
            for (int i = 0; i < typeList.length; i++) {
                typeListToggles[i] = controlP5.addToggle("typevisible" + i, 1, 5 + (15*i), 10, 10);
                typeListToggles[i].setId(i);
                typeListToggles[i].setGroup(typeListGroup);
                typeListToggles[i].setColorForeground(backgroundControl);
                typeListToggles[i].setColorActive(typeColour[i%8]);
                typeListToggles[i].setLabel("");
                typeListToggles[i].setState(true);
                typeListToggles[i].addListener(typeListener);
                typeListNames[i] = controlP5.addTextlabel("typelabel" + i, typeList[i], 18, 6 + (15*i));
                typeListNames[i].setGroup(typeListGroup);
            }
        }
    }

    /**
     * For each entry in mapList, builds a row of visible, reverse and remove controls and the
     * map's name, 15 px apart, with ids equal to the mapList index; the add map button goes below
     * the last row. Controller names include the accession, so they differ per map.
     */
    public void initMapListControllers() {

        mapListGroup = controlP5.addGroup("maplist", 15, 200, 185);
        mapListToggles = new Toggle[mapList.length];
        mapListRotateToggles = new Toggle[mapList.length];
        mapListRemove = new Button[mapList.length];
        mapListNames = new Textlabel[mapList.length];
        mapListener = new MapListListener();
        mapRotationListener = new MapListRotationListener();
        mapRemoveListener = new MapListRemoveListener();

        if(mapList.length > 0) {
            for (int i = 0; i < mapList.length; i++) {
                mapListToggles[i] = controlP5.addToggle("visible" + mapList[i], 1, 25 + (15*i), 10, 10);
                mapListToggles[i].setId(i);
                mapListToggles[i].setGroup(mapListGroup);
                mapListToggles[i].setColorForeground(backgroundControl);
                mapListToggles[i].setLabel("");
                mapListToggles[i].addListener(mapListener);
                mapListToggles[i].setState(true);
                mapListRotateToggles[i] = controlP5.addToggle("rotate" + mapList[i], 18, 25 + (15*i), 10, 10);
                mapListRotateToggles[i].setId(i);
                mapListRotateToggles[i].setGroup(mapListGroup);
                mapListRotateToggles[i].setColorForeground(backgroundControl);
                mapListRotateToggles[i].setLabel("");
                mapListRotateToggles[i].addListener(mapRotationListener);
                mapListRotateToggles[i].setState(false);
                mapListRemove[i] = controlP5.addButton("remove" + mapList[i], 0, 35, 25+ (15*i), 10, 10);
                mapListRemove[i].setId(i);
                mapListRemove[i].setGroup(mapListGroup);
                mapListRemove[i].setColorActive(0xffff0000);
                mapListRemove[i].setLabel("");
                mapListRemove[i].addListener(mapRemoveListener);
                mapListNames[i] = controlP5.addTextlabel("label" + mapList[i], ((CMap)mapLookup.get(mapList[i])).mapName, 54, 26 + (15*i));
                mapListNames[i].setGroup(mapListGroup);
            }
        }

        addMap = controlP5.addButton("addmap", 0, 1, 25 + (15*mapList.length), 100, 10);
        addMap.setLabel("add another map...");
        addMap.setGroup(mapListGroup);
        
    }

    public void configureControllers() {

    	controlP5 = new ControlP5(this);
    	controlP5.setColorBackground(backgroundControl);
        controlP5.setColorForeground(activeControl);
        controlP5.setColorActive(activeControl);

        // Created hidden; drawEngine hides it again every frame.
        toolTip = controlP5.addTextarea("toolTip", "", 0, 0, 100, 50);
        toolTip.setColorBackground(0xffff0000);
        toolTip.setVisible(false);

        repositoryListener = new RepositoryListListener();
        speciesListListener = new SpeciesListListener();
        mapSetListListener = new MapSetListListener();
        mapsListListener = new MapsListListener();
        typeListener = new TypeListListener();

    }

    /**
     * Three side-by-side lists for species, map sets and maps, plus a cancel button whose name
     * makes controlP5 call canceladdmap().
     */
    public void initAddMapWindow() {

        speciesList = controlP5.addScrollList("specieslist", 100, 150, 180, 360);
        mapSetList = controlP5.addScrollList("mapsetlist", 330, 150, 260, 360);
        mapsList = controlP5.addScrollList("mapslist", 630, 150, 260, 360);
        
        cancelAddMap = controlP5.addButton("canceladdmap", 0, 740, 530, 150, 20);
        cancelAddMap.setLabel("Cancel");

    }

    /**
     * Replaces the species list with a new empty one of the same name and place; the map set and
     * maps list helpers below do the same, which clears old items before new ones are added.
     */
    public void addSpeciesList() {

        speciesList.remove();

        speciesList = controlP5.addScrollList("specieslist", 100, 150, 180, 360);
    }

    public void addMapSetList() {

        mapSetList.remove();

        mapSetList = controlP5.addScrollList("mapsetlist", 330, 150, 260, 360);
    }

    public void addMapsList() {

        mapsList.remove();

        mapsList = controlP5.addScrollList("mapslist", 630, 150, 260, 360);
    }

    //Controller initialisation functions
    public void initNavigationControllers() {

        navigation = controlP5.addGroup("navigation", 15, 340, 185);

        // The incline slider spans -30..30. The knob spans 0..359 and rotationcontroller maps it
        // to rotation in reverse. The zoom slider holds the negated zoomFactor, -2.0..-0.2, so it
        // runs opposite to zoomFactor.
        inclineControl = controlP5.addSlider("inclinecontroller", 1 - INCLINE_RANGE, INCLINE_RANGE - 1, INCLINE_DEFAULT, 25, 150, 20,40);
        rotationControl = controlP5.addKnob("rotationcontroller", 0, ROTATION_RANGE - 1, 0, 74, 150, 40);
        zoomControl = controlP5.addSlider("zoomcontroller", -zoomFactorMax, -zoomFactorMin, -ZOOMFACTOR_DEFAULT, 140, 150, 20,40);
        resetControl = controlP5.addButton("resetcontroller", 0, 25, 215, 135, 20);
        
        // Arrow pad of four bangs; each calls the sketch method with its name, moving the anchor
        // 10 units.
        upControl = controlP5.addBang("moveupcontroller", 76, 18, 33,33);
        downControl = controlP5.addBang("movedowncontroller", 76, 84, 33,33);
        leftControl = controlP5.addBang("moveleftcontroller", 43, 51, 33,33);
        rightControl = controlP5.addBang("moverightcontroller", 109, 51, 33,33);

        objectMoveControl = controlP5.addTextlabel("movecontroller", "MOVE OBJECT", 68, 125);
        objectMoveControl.setFont(0);


        zoomControl.setLabel("Zoom");
        inclineControl.setSliderMode(Slider.FLEXIBLE);
        inclineControl.setLabel("Incline");
        rotationControl.setLabel("Rotate");
        resetControl.setLabel("RESET CAMERA");


        inclineControl.setGroup(navigation);
        rotationControl.setGroup(navigation);
        zoomControl.setGroup(navigation);
        resetControl.setGroup(navigation);
        objectMoveControl.setGroup(navigation);
        upControl.setGroup(navigation);
        downControl.setGroup(navigation);
        leftControl.setGroup(navigation);
        rightControl.setGroup(navigation);


        upControl.setColorForeground(backgroundControl);
        downControl.setColorForeground(backgroundControl);
        leftControl.setColorForeground(backgroundControl);
        rightControl.setColorForeground(backgroundControl);

        upControl.setLabel("");
        downControl.setLabel("");
        leftControl.setLabel("");
        rightControl.setLabel("");

        navigation.setVisible(false);
    }

    /**
     * Builds the repository list and a details group whose fields hold placeholder text until
     * changeRepository fills them; both stay hidden until processRepositoryList has added the
     * items.
     */
    public void initRepositoryControllers() {
    	
        repositoryListDisplay = controlP5.addScrollList("repositorycontroller", 150, 150, 150, 400);
        repositoryListDisplay.setLabel("select a repository:");
        repositoryDetails = controlP5.addGroup("repository details", 350, 150, 500);

        repositoryNameLabel = controlP5.addTextlabel("repositorynamelabel", "NAME:", 10, 23);
        repositoryName = controlP5.addTextarea("repositoryname", "filler", 150, 20, 320, 20);
        repositoryWebsiteLabel = controlP5.addTextlabel("repositorywebsitelabel", "WEBSITE:", 10, 53);
        repositoryWebsite = controlP5.addTextlabel("repositorywebsite", "http://thewebsite.com", 150, 53);
        repositoryDescLabel = controlP5.addTextlabel("repositorydesclabel", "DESCRIPTION:", 10, 83);
        repositoryDesc = controlP5.addTextarea("repositorydesc", "http://thewebsite.com", 150, 80, 320, 150);

        repositorySelect = controlP5.addButton("repositoryselect", 0, 150, 250, 320, 25);


        
        repositoryWebsite.setColorValue(hyperlinkText);
        repositoryName.setColor(contentText);
        repositoryDesc.setColor(contentText);


        repositorySelect.setLabel("SELECT THIS REPOSITORY");


        repositoryNameLabel.setGroup("repository details");
        repositoryName.setGroup("repository details");
        repositoryWebsiteLabel.setGroup("repository details");
        repositoryWebsite.setGroup("repository details");
        repositoryDescLabel.setGroup("repository details");
        repositoryDesc.setGroup("repository details");
        repositorySelect.setGroup("repository details");

        repositoryListDisplay.setVisible(false);
        repositoryDetails.setVisible(false);
    }

    //Controller actions
    public void inclinecontroller(int theValue) {
		// controlP5 calls these methods by controller name when a value changes.
		incline = theValue;
    }
    
	public void rotationcontroller(int theValue) {
		// Knob value 0 gives rotation 359, and 359 gives 0.
		rotation = (ROTATION_RANGE - 1) - theValue;
	}
     
    public void zoomcontroller(float theValue) {
		// The slider holds -zoomFactor, so a slider value of -0.5 gives zoomFactor 0.5.
		zoomFactor = -theValue;
    }

    public void resetcontroller() {
    	resetEngine();
    }

    public void moveupcontroller() {
        // worldObjectMove doubles the step, so these move the anchor 10 units; up is negative y.
        worldObjectMove('v',-5);
    }

    public void movedowncontroller() {
        worldObjectMove('v', 5);
    }

    public void moveleftcontroller() {
        worldObjectMove('h',-5);
    }

    public void moverightcontroller() {
        worldObjectMove('h', 5);
    }

    /**
     * Fills the details panel from the row of currentRepository; '~' in the description becomes a
     * line break.
     */
    public void changeRepository() {

        repositoryName.setText(repositoryList[currentRepository][1]);
        repositoryWebsite.setValue(repositoryList[currentRepository][2]);
        repositoryDesc.setText(repositoryList[currentRepository][3].replace('~', '\n'));
    }

    /**
     * Selecting a repository clears its widgets and loads an empty view through stage 4.
     */
    public void repositoryselect() {
        drawStage = 4;
        tabNav = loadImage("tab_nav_maps.png");
    }

    public void addmap() {
        // Stage 9 removes the view panels; addMapStage 1 then builds the selection lists.
        drawStage = 9;
        addMapStage = 1;
    }

    public void canceladdmap() {
        addMapStage = 0;
        drawStage = 18;
    }

    //Listener Classes
    class RepositoryListListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // The item value is the repository's row index; the list's colours are reset and the
            // picked item is highlighted.
            currentRepository = parseInt(theEvent.controller().value());

            changeRepository();

            theEvent.controller().parent().setColorBackground(backgroundControl);
            theEvent.controller().parent().setColorLabel(labelText);
            theEvent.controller().setColorBackground(activeControl);
            theEvent.controller().setColorLabel(0);
        }
    }

    class MapListListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // The toggle id is the map's mapList index; values other than 0 and 1 change nothing.
            if (theEvent.controller().value() == 1) {
                ((CMap)mapLookup.get(mapList[theEvent.controller().id()])).isVisible = true;
            } else if (theEvent.controller().value() == 0) {
                ((CMap)mapLookup.get(mapList[theEvent.controller().id()])).isVisible = false;
            }
        }
    }

    class MapListRotationListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // Sets isReversed, which makes drawEngine swap the line's top and bottom points.
            if (theEvent.controller().value() == 1) {
                ((CMap)mapLookup.get(mapList[theEvent.controller().id()])).isReversed = true;
            } else if (theEvent.controller().value() == 0) {
                ((CMap)mapLookup.get(mapList[theEvent.controller().id()])).isReversed = false;
            }
        }
    }

    class MapListRemoveListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // Removes the entry at the button's id by copying around it: [a, b, c] with id 1 is
            // shortened to two slots, then a and c are copied in, giving [a, c]. Stage 19 then
            // rebuilds the controls, since every later id has shifted down by one.
            String[] temp = new String[mapList.length];
            arraycopy(mapList,temp);

            mapList = shorten(mapList);
            arraycopy(temp, 0, mapList, 0, theEvent.controller().id());
            arraycopy(temp, theEvent.controller().id()+1, mapList, theEvent.controller().id(), temp.length - (theEvent.controller().id()+1));
            drawStage = 19;
        }
    }

    class SpeciesListListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // Stores the chosen species accession; addMapStage 10 rebuilds the map set and maps
            // lists and queries the map sets of that species.
            speciesListCurrent = speciesListAcc[parseInt(theEvent.controller().value())];
            theEvent.controller().parent().setColorBackground(backgroundControl);
            theEvent.controller().parent().setColorLabel(labelText);
            theEvent.controller().setColorBackground(activeControl);
            theEvent.controller().setColorLabel(0);
            addMapStage = 10;
        }
    }

    class MapSetListListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            mapSetListCurrent = mapSetListAcc[parseInt(theEvent.controller().value())];
            theEvent.controller().parent().setColorBackground(backgroundControl);
            theEvent.controller().parent().setColorLabel(labelText);
            theEvent.controller().setColorBackground(activeControl);
            theEvent.controller().setColorLabel(0);
            // Stage 15 clears only the maps list, then queries the maps of this set.
            addMapStage = 15;
        }
    }

    class MapsListListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // Appends the picked map's accession and leaves the add-map screen; stage 18 then
            // reloads map data with the new map included.
            mapList = append(mapList, mapsListAcc[parseInt(theEvent.controller().value())]);
            addMapStage = 0;
            drawStage = 18;
        }
    }

    class TypeListListener implements ControlListener {
        public void controlEvent(ControlEvent theEvent) {
            // Shows or hides every feature of the toggled type, singular and ranged, on every
            // loaded map; maps without that type are skipped.
            if (theEvent.controller().value() == 1) {

                    for (int i = 0; i < mapList.length; i++) {
                        if (singularTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]) != null) {
                            for (int j = 0; j < ((String[])singularTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()])).length; j++) {
                                ((Feature)featureLookup.get(((String[])singularTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]))[j])).visible = true;
                            }
                        }

                        if (rangedTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]) != null) {
                            for (int j = 0; j < ((String[])rangedTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()])).length; j++) {
                                ((Feature)featureLookup.get(((String[])rangedTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]))[j])).visible = true;
                            }
                        }
                    }
                
            } else if (theEvent.controller().value() == 0) {
                for (int i = 0; i < mapList.length; i++) {
                    if (singularTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]) != null) {
                        for (int j = 0; j < ((String[])singularTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()])).length; j++) {
                            ((Feature)featureLookup.get(((String[])singularTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]))[j])).visible = false;
                        }
                    }

                    if (rangedTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]) != null) {
                        for (int j = 0; j < ((String[])rangedTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()])).length; j++) {
                            ((Feature)featureLookup.get(((String[])rangedTyped.get(mapList[i]+":"+typeList[theEvent.controller().id()]))[j])).visible = false;
                        }
                    }
                }
            }
        }
    }

    /*-Custom Classes-*/

    class CorrespondenceClass {

        /**
         * Number of map pairs, n choose 2.
         */
        int classCount;
        int classCodeCounter;
        HashMap classCodes;
        HashMap classVisibility;
        boolean visibility;
        /**
         * One flat list per pair class, holding feature accessions two at a time.
         */
        String[][] corresStorage;

        /**
         * Gives every unordered pair of accessions a class code, stored under both A:B and B:A.
         * For [a, b, c] the loop yields b:a = 0, c:b = 1, c:a = 2, three codes for three pairs,
         * matching classCount. Visibility flags start as "true".
         */
        public CorrespondenceClass(String[] accessions) {
            classCodes = new HashMap();
            classVisibility = new HashMap();
            classCount = Utility.pascal(accessions.length,2);
            classCodeCounter = 0;
            corresStorage = new String[classCount][0];
            

            // With two maps, the single pair gets code 0, the same code the loop would give.
            if (accessions.length == 2) {
                classCodes.put(accessions[0]+":"+accessions[1],classCodeCounter+"");
                classCodes.put(accessions[1]+":"+accessions[0],classCodeCounter+"");
                classVisibility.put(classCodeCounter+"","true");
                classCodeCounter++;
            } else {

                for (int i = 1; i < accessions.length; i++) {
                    for (int j = i-1; j > -1; j--) {
                        classCodes.put(accessions[i]+":"+accessions[j],classCodeCounter+"");
                        classCodes.put(accessions[j]+":"+accessions[i],classCodeCounter+"");
                        classVisibility.put(classCodeCounter+"","true");
                        classCodeCounter++;
                    }
                }
            }
        }

        /**
         * Returns the class code as a string, or null for a pair not registered in the
         * constructor.
         */
        public String getClass(String A, String B) {
            return (String) classCodes.get(A+":"+B);
        }

        /**
         * Appends featA then featB to the pair's list, so getCorrespondenceList returns [featA0,
         * featB0, featA1, featB1, ...].
         */
        public void addCorrespondence(String A, String B, String featA, String featB) {

            int cc = parseInt(getClass(A, B));

            corresStorage[cc] = concat(corresStorage[cc], new String[] {featA, featB});
        }

        public String[] getCorrespondenceList(String CC) {
            return corresStorage[parseInt(CC)];
        }

        public boolean getVisible(String key) {
            return parseBoolean((String) classVisibility.get(key));
        }

        public void setVisible(String key, boolean vis) {

            if (vis) {
                classVisibility.put(key, "true");
            }

            if (!vis) {
                classVisibility.put(key, "false");
            }
        }
    }

    /**
     * Puts anchor, rotation, incline and zoom back to their defaults and moves the controls to
     * match; reached from the reset button and the r key.
     */
    public void resetEngine() {
        anchorX = 0; anchorY = 0; anchorZ = 0f; rotation = ROTATION_DEFAULT;
        incline = INCLINE_DEFAULT; zoomFactor = ZOOMFACTOR_DEFAULT;
        rotationControl.setValue(rotation); inclineControl.setValue(incline);
        zoomControl.setValue(-zoomFactor);
    }

    /**
     * rotation may leave 0..359 here until arrayBoundsHandler corrects it next frame; the knob is
     * set to the reversed value that rotationcontroller expects.
     */
    public void engineRotation(int amount) {
        rotation += amount;
        rotationControl.setValue((ROTATION_RANGE - 1) - rotation);
    }

    public void engineIncline(int amount) {
        // Subtracted, so dragging downward lowers incline.
        incline -= amount;
        inclineControl.setValue(incline);
    }

    /**
     * 'i' raises zoomFactor, moving the camera away, and 'o' lowers it, moving the camera closer;
     * any other character changes nothing. The slider receives the negated value.
     */
    public void engineZoom(char direction, float amount) {

        switch (direction) {
			case 'i':
				zoomFactor = zoomFactor + amount;
				zoomControl.setValue(-zoomFactor);
			break;
			case 'o':
				zoomFactor = zoomFactor - amount;
				zoomControl.setValue(-zoomFactor);
			break;
		}

    }

    public void worldObjectMove(char axis, int amount) {

        switch (axis) {

            case 'h':
                // Each step moves the anchor two units.
                anchorX += amount * 2;
            break;

            case 'v':
                anchorY += amount * 2;
            break;
        }
        
    }

    /**
     * Every feature under the mouse opens a link built from column 5 of the repository row plus
     * the feature accession; a press in the view area shows the hand cursor until release.
     */
    public void mousePressed() {
        xPressed = mouseX;
        yPressed = mouseY;

        if (focusedFeatures.size() > 0) {
            for(int i = 0; i < focusedFeatures.size(); i++) {
                link(repositoryList[currentRepository][5] + focusedFeatures.get(i));
            }
        }

        if (mouseX > engineOffset) {
            cursor(HAND);
        }

    }

    public void mouseDragged() {
        // A left drag with no key pans; a left drag with SHIFT, or a right drag, rotates and
        // tilts; a left drag with any other key does nothing. Movement is divided by
        // mouseSensitivity using integer division.
        if(mouseX > engineOffset && drawStage == 30 && pmouseX != 0 && pmouseY != 0) {
            if (mouseButton == LEFT) {
                if (keyPressed) {

                    if (key == CODED) {
                        if (keyCode == SHIFT) {
                            engineRotation((mouseX - pmouseX) / mouseSensitivity);
                            engineIncline((mouseY - pmouseY) / mouseSensitivity);
                        }
                    }

                } else {
                    worldObjectMove('h', (mouseX - pmouseX) / mouseSensitivity);
                    worldObjectMove('v', (mouseY - pmouseY) / mouseSensitivity);
                }
            } else if (mouseButton == RIGHT) {
                engineRotation((mouseX - pmouseX) / mouseSensitivity);
                engineIncline((mouseY - pmouseY) / mouseSensitivity);
            }
        }
    }

    public void keyPressed() {

        // The navigation controls only exist once stage 20 has run, and resetEngine sets their
        // values, hence the null check.
        if(key == 'r' && rotationControl != null) {
            resetEngine();
        }
    }

    public void mouseReleased() {
        cursor(ARROW);
        clicked = false;
    }
	
	/*-Custom Classes-*/
	
    class MapArranger {
        int mapCount, radius;
        int[] x,z;
        float theta,offset;
        boolean spoked;

        /**
         * The radius is fixed at 200 units, and positions are computed once, when the arranger is
         * built.
         */
        public MapArranger(int maps, boolean set) {
            radius = 200;
            spoked = set;
            calculatePositions(maps);

        }

        //Places maps evenly around a circle; a single map sits at the centre
        public void calculatePositions(int maps) {

            mapCount = maps;
            x = new int[mapCount];
            z = new int[mapCount];

            // Maps sit theta apart, starting half a step from the +z axis. With 4 maps theta is 90
            // degrees and the angles are 45, 135, 225 and 315, giving (141, 141), (141, -141),
            // (-141, -141) and (-141, 141) once truncated to int.
            theta = radians(360f/mapCount);
            offset = radians(360f/mapCount/2f);

            if(mapCount != 1) {
                for (int i = 0; i < mapCount; i++) {
                    x[i] = parseInt(radius * sin(theta * i + offset));
                    z[i] = parseInt(radius * cos(theta * i + offset));
                }
            } else {
                x[0] = 0; z[0] = 0;
            }
        }
    }

    class CMap {
        String mapName, units;
        float start, stop;
        boolean reference, isVisible, isReversed;
        /**
         * Set by drawEngine each frame: the distance from the camera and the projected screen ends
         * of the line, top being the end where features start.
         */
        float arrangeX, arrangeZ, distance, topX, topY, botX, botY;
        String[] ranged, singular;

        public CMap(String name, float start, float stop, String units) {
            mapName = name;
            this.start = start;
            this.stop = stop;
            this.units = units;
            isVisible = true;
            isReversed = false;
            ranged = new String[0];
            singular = new String[0];
        }

        public void addType(String type, boolean isRanged) {
            if (isRanged) {
                ranged = append(ranged, type);
            } else {
                singular = append(singular,type);
            }
        }
    }

    class Feature {
        String featureName, featureUnit, featureType;
        /**
         * x, y and endX, endY are screen positions recomputed each frame by drawEngine;
         * startOffset and stopOffset are fractions of the map's length.
         */
        float start, stop, x, y, startOffset, stopOffset, endX, endY;
        int tier;
        boolean visible, hasCorrespondence, hasRange;

        /**
         * startOffset is the start's fraction of the map's span, and stopOffset the feature's own
         * length as a fraction; on a map from 0 to 100, a feature from 25 to 40 gives 0.25 and
         * 0.15. hasRange is false when start equals stop. A map whose start equals its stop
         * divides by zero, so the float offsets become infinite or NaN.
         */
        public Feature(String name, float start, float stop, float mapStart, float mapStop, String unit, String type) {
            featureName = name;
            featureUnit = unit;
            featureType = type;
            visible = true;
            hasCorrespondence = false;
            this.start = start;
            this.stop = stop;
            startOffset = (start-mapStart)/(mapStop-mapStart);
            stopOffset = (stop-start)/(mapStop-mapStart);
            hasRange = this.start != this.stop;
            tier = 0;
        }

        /**
         * Same, plus the ranged feature's tier index from processXML.
         */
        public Feature(String name, float start, float stop, float mapStart, float mapStop, String unit, String type, int t) {
            featureName = name;
            featureUnit = unit;
            featureType = type;
            visible = true;
            hasCorrespondence = false;
            this.start = start;
            this.stop = stop;
            startOffset = (start-mapStart)/(mapStop-mapStart);
            stopOffset = (stop-start)/(mapStop-mapStart);
            hasRange = this.start != this.stop;
            tier = t;
        }
    }

    /**
     * depth is the number of tiers that a ranged type needs on one map.
     */
    class Track {
        boolean isExpanded, isVisible;
        int depth;

        public Track(int dep) {
            depth = dep;
            isExpanded = true;
            isVisible = true;
        }
    }

    //Utility Functions

    public static class Utility {
        /**
         * Factorial by recursion; 0 and negative inputs give 1.
         */
        public static int fact(int n) {
            return n > 1 ? n * fact(n - 1) : 1;
        }

        /**
         * Binomial coefficient n choose r, e.g. pascal(4, 2) = 24 / 2 / 2 = 6; with one map,
         * pascal(1, 2) = 1 / 2 / 1 = 0 by integer division.
         */
        public static int pascal(int n, int r) {
            return (fact(n) / fact(r) / fact(n -r));
        }
    }

    //XML Control

    public void xmlEvent(XMLElement element) {
        // proxml calls this once a requested document has loaded. The root element's name picks
        // the handler; an unknown name is ignored, leaving the stage waiting.
        cmapdata = element;

        if (cmapdata.getName().equals("repository_listing")) {
            processRepositoryList();
        } else if (cmapdata.getName().equals("cmap3d")) {
            processXML();
        } else if (cmapdata.getName().equals("species_listing")) {
            processSpeciesList();
        } else if (cmapdata.getName().equals("map_set_listing")) {
            processMapSetList();
        } else if (cmapdata.getName().equals("map_listing")) {
            processMapList();
        }
    }

    public void processMapList(){

        // The children's acc attributes become the maps list; stage 18 of handleAddMap adds them
        // as items.
        mapsListAcc = new String[cmapdata.countChildren()];
        
        for (int i = 0; i < cmapdata.countChildren(); i++) {
            mapsListAcc[i] = cmapdata.getChild(i).getAttribute("acc");
        }

        addMapStage = 18;
    }

    public void processMapSetList(){

        mapSetListAcc = new String[cmapdata.countChildren()];

        for (int i = 0; i < cmapdata.countChildren(); i++) {
            // Each map set's accession is the text of its first child.
            mapSetListAcc[i] = cmapdata.getChild(i).getChild(0).getText();
        }

        addMapStage = 13;
    }

    public void processSpeciesList() {

        speciesListAcc = new String[cmapdata.countChildren()];
        speciesListName = new String[cmapdata.countChildren()];

        for (int i = 0; i < cmapdata.countChildren(); i++) {
            // The species name is three levels down, and its accession is an attribute.
            speciesListName[i] = cmapdata.getChild(i).getChild(0).getChild(0).getText();
            speciesListAcc[i] = cmapdata.getChild(i).getAttribute("acc");
        }

        addMapStage = 7;
    }
	
    public void processRepositoryList() {

        // Each repository row is built by appending six strings, in the column order described at
        // repositoryList.
        repositoryList = new String[cmapdata.countChildren()][0];

        for (int i = 0; i < cmapdata.countChildren(); i++) {

            Button thisButton = repositoryListDisplay.addItem(cmapdata.getChild(i).getAttribute("shortname").replace('~',' '), i);
            thisButton.addListener(repositoryListener);

            repositoryList[i] = append(repositoryList[i], cmapdata.getChild(i).getAttribute("shortname").replace('~',' '));
            repositoryList[i] = append(repositoryList[i], cmapdata.getChild(i).getChild(0).getChild(0).getText());
            repositoryList[i] = append(repositoryList[i], cmapdata.getChild(i).getChild(1).getChild(0).getText());
            repositoryList[i] = append(repositoryList[i], cmapdata.getChild(i).getChild(2).getChild(0).getText());
            repositoryList[i] = append(repositoryList[i], cmapdata.getChild(i).getChild(3).getChild(0).getText());
            repositoryList[i] = append(repositoryList[i], cmapdata.getChild(i).getChild(4).getChild(0).getText());

            // The first repository starts selected, so the details panel opens already filled in.
            if (i == 0) { //MUST BE FIRST ITEM
                thisButton.setColorBackground(activeControl);
                thisButton.setColorLabel(0);
                changeRepository();
            }
        }

        repositoryListDisplay.setVisible(true);
        repositoryDetails.setVisible(true);

        drawStage = 2;
	}

	/**
	 * Turns a map data reply into the lookup tables in two passes over the root's children. The
	 * first reads types and maps with their features. The second reads correspondences, which
	 * needs the final mapList for CorrespondenceClass and needs every feature already in
	 * featureLookup so it can be flagged. Maps then get their circle positions and the stage moves
	 * to 22. Map accessions are written into mapList by index, so the reply must not list more
	 * maps than mapList holds.
	 */
	public void processXML() {
		
		for (int i = 0; i < cmapdata.countChildren(); i++) {
			currentElement = cmapdata.getChild(i); //Should be 3 nodes, types, maps and correspondences
			
			if(currentElement.getName().equals("types")) {
				typeList = new String[currentElement.countChildren()];
				
				for (int j = 0; j < currentElement.countChildren(); j++) {
					typeList[j] = currentElement.getChild(j).getAttribute("value");
				}
			}
			
			if(currentElement.getName().equals("maps")) {
				
				for (int j = 0; j < currentElement.countChildren(); j++) {
					XMLmap = currentElement.getChild(j);
					// The reply's order replaces mapList's order, so later indexes and control ids
					// follow the server's order.
					currentXMLmap = mapList[j] = XMLmap.getAttribute("map_acc");
					mapLookup.put(mapList[j],new CMap(
						XMLmap.getChild(0).getChild(0).getChild(0).getText(),
						XMLmap.getFloatAttribute("map_start"),
						XMLmap.getFloatAttribute("map_stop"),
						XMLmap.getAttribute("map_units")));

					for (int k = 0; k < XMLmap.countChildren(); k++) {
						if (XMLmap.getChild(k).getName().equals("ranged_features")) {

							for (int l = 0; l <  XMLmap.getChild(k).countChildren(); l++) {
								XMLtype = XMLmap.getChild(k).getChild(l); //If there are multiple types
								currentXMLtype = XMLtype.getAttribute("type");

								String[] features = new String[XMLtype.countChildren()];

								//TIER ASSIGNMENT ALGORITHM//

							float[] tiers = {XMLmap.getFloatAttribute("map_start")};
							// Greedy tiering: tiers[t] holds the stop of the last feature placed
							// in tier t, starting from the map start. A feature goes into the
							// first tier whose stop it does not precede, otherwise into a new
							// tier. Features 0-10, 5-15 and 12-20 on a map starting at 0 get tiers
							// 0, 1, 0, and tiers ends as [20, 15].
							int tier = 0;

							for (int m = 0; m < XMLtype.countChildren(); m++) {
									XMLfeature = XMLtype.getChild(m);
									features[m] =  XMLfeature.getAttribute("feature_acc");

									int moveTier = 0;
									boolean findTier = false;

									while (!findTier) {
										if(XMLfeature.getFloatAttribute("feature_start") >= tiers[moveTier]) {
											tier = moveTier;
											tiers[moveTier] = XMLfeature.getFloatAttribute("feature_stop");
											findTier = true;
										} else if (XMLfeature.getFloatAttribute("feature_start") < tiers[moveTier] && moveTier == tiers.length-1) {
											tier = moveTier + 1;
											tiers = append(tiers, XMLfeature.getFloatAttribute("feature_stop"));
											findTier = true;
									}

									moveTier++;
								}
									featureLookup.put(XMLfeature.getAttribute("feature_acc"), new Feature(
										XMLfeature.getAttribute("feature_name").replace('~',' '),
										XMLfeature.getFloatAttribute("feature_start"),
										XMLfeature.getFloatAttribute("feature_stop"),
										XMLmap.getFloatAttribute("map_start"),
										XMLmap.getFloatAttribute("map_stop"),
										XMLmap.getAttribute("map_units"),
										currentXMLtype,
										tier
										)); //TIER ASSIGNMENT HERE
								}

								rangedTyped.put(currentXMLmap+":"+currentXMLtype, features);
								// The track's depth is the number of tiers, used to space the next
								// type's bars on this map.
								trackLookup.put(currentXMLmap+":"+currentXMLtype, new Track(tiers.length));
							}
						}

						if (XMLmap.getChild(k).getName().equals("singular_features")) {

							for (int l = 0; l < XMLmap.getChild(k).countChildren(); l++) {
								XMLtype = XMLmap.getChild(k).getChild(l);
								currentXMLtype = XMLtype.getAttribute("type");

								String[] features = new String[XMLtype.countChildren()];

								for (int m = 0; m < XMLtype.countChildren(); m++) {
									XMLfeature = XMLtype.getChild(m);
									features[m] = XMLfeature.getAttribute("feature_acc");
									featureLookup.put(XMLfeature.getAttribute("feature_acc"), new Feature(
										XMLfeature.getAttribute("feature_name").replace('~',' '),
										XMLfeature.getFloatAttribute("feature_start"),
										XMLfeature.getFloatAttribute("feature_stop"),
										XMLmap.getFloatAttribute("map_start"),
										XMLmap.getFloatAttribute("map_stop"),
										XMLmap.getAttribute("map_units"),
										currentXMLtype
										));
								}
								singularTyped.put(currentXMLmap+":"+currentXMLtype, features);
							}
						}
					}
                }
            }

            
        }

        for (int i = 0; i < cmapdata.countChildren(); i++) {

            currentElement = cmapdata.getChild(i); //Should be 3 nodes, types, maps and correspondences

            if(currentElement.getName().equals("correspondences")) {
                globalHasCorres = true;
                // Built from the full mapList so that every loaded pair of maps has a class.
                correspondence = new CorrespondenceClass(mapList);

                for (int j = 0; j < currentElement.countChildren(); j++) {

                    XMLcorres = currentElement.getChild(j);
                    
                    correspondence.addCorrespondence(XMLcorres.getAttribute("map_acc1"), XMLcorres.getAttribute("map_acc2"),
                        XMLcorres.getAttribute("feature_acc1"), XMLcorres.getAttribute("feature_acc2"));
                    ((Feature)featureLookup.get(XMLcorres.getAttribute("feature_acc1"))).hasCorrespondence = true;
                    ((Feature)featureLookup.get(XMLcorres.getAttribute("feature_acc2"))).hasCorrespondence = true;
                } 
            }
        }

        // Positions are recomputed for the current map count after every load.
        mapPositions = new MapArranger(mapList.length, false);

        for (int i = 0; i < mapList.length; i++) {
            ((CMap)mapLookup.get(mapList[i])).arrangeX = mapPositions.x[i];
            ((CMap)mapLookup.get(mapList[i])).arrangeZ = mapPositions.z[i];
        }

        drawStage = 22;
	}
    

    public static void main(String args[]) {
        // Starts the sketch through Processing's launcher with a white window background.
        PApplet.main(new String[] { "--bgcolor=#FFFFFF", "CMap3D" });
    }
}

/*
 * Runs a simulated six-limbed Bug in an AWT applet where the user watches it, disturbs it and
 * tunes its controllers. Each simulation step is IterateBug, called either by an AnimationThread
 * started from Run or directly by Step. The three listener methods suspend that thread, hand the
 * event source to DO... helpers that each claim only their own components, then resume it.
 * Scrollbar values reach the controllers through JRKUtils scaling, and controller state returns to
 * the labels via RestoreControlValues for currentCard. Cards are filled lazily and share
 * components, so validPanels records which are built; createLayout must run before initialiseBug.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Registers itself as the listener on every button, checkbox and scrollbar it creates, so all user
 * input arrives at actionPerformed, itemStateChanged or adjustmentValueChanged.
 */
public class BugApplet extends Applet
                       implements ActionListener, ItemListener,
				  AdjustmentListener
{
 // There are a lot of parameters and settings to be made by the
 //  user.  To keep the ones used in any given mode easy to find,
 //  they are sorted into "cards", which replace each other in the
 //  display when a different mode is selected with the buttons.

 static final TextArea messageArea =
     new TextArea("BugApplet version 0.95, 98Sep23 12:00 BST.\n"+
                  "Written by Jordan Sample, author@mail.example.\n\n",
                  15, 40);

 // Indices of the cards in the user interface,
 //  and what they show:
 static final int
  TOP_INDEX=0,		// Top-level controllers
  SHP_INDEX=1,		// Shoulder pitch controllers
  ELB_INDEX=2,		// Elbow controllers
  SHY_INDEX=3,		// Shoulder yaw controllers
  LIN_INDEX=4,		// Linkage coefficients
  PER_INDEX=5,		// Perceptions
  REF_INDEX=6,		// References
  ERR_INDEX=7,		// Errors
  OUT_INDEX=8,		// Outputs
  TOPPAR_INDEX=9,	// Top level parameters
  PAR_INDEX=10,		// General parameters
  SWITCH_INDEX=11,	// Contact booleans
  FEET_INDEX=12,	// Foot controllers
  FEET_PARAM_INDEX=13,	// Foot parameters
  WALK_INDEX=14,	// Walking buttons
  BLANK_INDEX=15;	// Shown while a card is being filled in
  
 /**
  * Counts BLANK_INDEX as well; NUM_CARDS, one less, is the number of cards a user can select, so
  * BLANK is never offered as a choice.
  */
 static final int NUM_PANELS = 16;

 /**
  * Stays -1 until SelectControlCard first runs; RestoreControlValues with -1 falls through to its
  * default case and changes nothing.
  */
 int currentCard = -1;

 // Cards sharing components with a card; they are invalidated when
 //  that card is rebuilt.
 static final int[] PANEL_CONNECTIONS=new int[NUM_PANELS]; static {
   // The chained assignment gives all four left-hand cards the same mask, bits 5 to 8, value 480.
   // An AWT component has only one parent, so putting perception2Label on the PERCEPTIONS card
   // takes it off the TOP LEVEL card; ReconstructCard clears these bits so the card that lost it
   // is rebuilt when next shown.
   PANEL_CONNECTIONS[TOP_INDEX  ]=
   PANEL_CONNECTIONS[SHP_INDEX  ]=
   PANEL_CONNECTIONS[ELB_INDEX  ]=
   PANEL_CONNECTIONS[SHY_INDEX  ]=
    (1<<PER_INDEX)|(1<<REF_INDEX)|(1<<ERR_INDEX)|(1<<OUT_INDEX);
   // The four summary cards lose components to the top-level and joint cards but not to each
   // other, because each of them takes a different set of labels or panels.
   PANEL_CONNECTIONS[PER_INDEX]=
   PANEL_CONNECTIONS[REF_INDEX]=
   PANEL_CONNECTIONS[ERR_INDEX]=
   PANEL_CONNECTIONS[OUT_INDEX]=
    (1<<TOP_INDEX)|(1<<SHP_INDEX)|(1<<ELB_INDEX)|(1<<SHY_INDEX);
   // These cards own all their components, so rebuilding one never invalidates another.
   PANEL_CONNECTIONS[TOPPAR_INDEX       ]=
   PANEL_CONNECTIONS[PAR_INDEX       ]=
   PANEL_CONNECTIONS[FEET_PARAM_INDEX]=
   PANEL_CONNECTIONS[FEET_INDEX  ]=
   PANEL_CONNECTIONS[SWITCH_INDEX]=
   PANEL_CONNECTIONS[LIN_INDEX]=
   PANEL_CONNECTIONS[WALK_INDEX]= 0;
 }

 // Bit set of the cards whose contents are currently built.
 int validPanels=0;

 // Titles of the cards.
 static final int NUM_UPPLOWER = 6, NUM_UPPLOWDIFF = 0;
 /**
  * Holds NUM_PANELS-1 entries because BLANK_INDEX has no title; it is indexed by card number.
  */
 static final String[] panelNames = new String[NUM_PANELS-1];static {
  panelNames[TOP_INDEX]="TOP LEVEL";
  panelNames[SHP_INDEX]="SH. PITCH";
  panelNames[ELB_INDEX]="ELBOW";
  panelNames[SHY_INDEX]="SH. YAW";
  panelNames[LIN_INDEX]="LINKAGE";
  panelNames[PER_INDEX]="PERCEPTIONS";
  panelNames[REF_INDEX]="REFERENCES";
  panelNames[ERR_INDEX]="ERRORS";
  panelNames[OUT_INDEX]="OUTPUTS";
  panelNames[TOPPAR_INDEX]="TOP-LEVEL PARAMS.";
  panelNames[PAR_INDEX]="PARAMETERS";
  panelNames[SWITCH_INDEX]="SWITCHES";
  panelNames[FEET_INDEX]="FEET";
  panelNames[FEET_PARAM_INDEX]="FEET PARAMS";
  panelNames[WALK_INDEX]="WALK";
 }
 
  /**
   * Number of value columns on the TOP LEVEL and joint cards; those cards use 1+NUM_COLUMNS grid
   * columns so a row name fits before them.
   */
  static final int NUM_COLUMNS = 5;
  static final String[] cardColumnNames=new String[NUM_COLUMNS]; static {
   // Headings in column order; the last, Enabled, is added left-aligned and the others centred.
   cardColumnNames[0]="Perception";
   cardColumnNames[1]="Reference";
   cardColumnNames[2]="Error";
   cardColumnNames[3]="Output";
   cardColumnNames[4]="Enabled";
  }

 // Names of upper, lower and joint measurements.

 static final String[] upperNames=new String[NUM_UPPLOWER]; static {
   // Row names of the six top-level controllers, in the same order as the HEIGHT_PARAM..ROLL_PARAM
   // parameters, which map to fakeOutputs[0..5].
   upperNames[0]="Height";
   upperNames[1]="Forwards";
   upperNames[2]="Right";
   upperNames[3]="Heading";
   upperNames[4]="Pitch";
   upperNames[5]="Roll";
 }

 static final String[] lowerNames=new String[NUM_UPPLOWER]; static {
   // Names for the six limbs, indexing theBug.arms and the first dimension of the joint and foot
   // arrays.
   lowerNames[0]="Fwd. left";
   lowerNames[1]="Mid left";
   lowerNames[2]="Rear left";
   lowerNames[3]="Rear right";
   lowerNames[4]="Mid right";
   lowerNames[5]="Fwd. right";
 }

 static final String[] jointNames=new String[3]; static {
   // Joint order matches the second index of armJointVelController and the SHP, ELB and SHY cards,
   // which show joint currentIndex-1.
   jointNames[0]="Sh. pitch";
   jointNames[1]="Elbow";
   jointNames[2]="Sh. yaw";
 }

 static final String[] dfNames=new String[Bug.NUM_FEET_DF]; static {
   // Row names on the FEET PARAMS card, indexing the first dimension of the foot parameter arrays.
   dfNames[0]="Transverse";
   dfNames[1]="Longitudinal";
 }

 // Strings used for naming cards in the CardLayout.

 static final String[] panelIndexString=new String[NUM_PANELS]; static {
   // Keys passed to CardLayout.show; each must differ from the others or one card would hide
   // another.
   panelIndexString[TOP_INDEX       ]="TOP";
   panelIndexString[SHP_INDEX       ]="SHP";
   panelIndexString[ELB_INDEX       ]="ELB";
   panelIndexString[SHY_INDEX       ]="SHY";
   panelIndexString[LIN_INDEX       ]="LIN";
   panelIndexString[PER_INDEX]="PER";
   panelIndexString[REF_INDEX]="REF";
   panelIndexString[ERR_INDEX]="ERR";
   panelIndexString[OUT_INDEX]="OUT";
   panelIndexString[TOPPAR_INDEX       ]="TPAR";
   panelIndexString[PAR_INDEX]="PAR";
   panelIndexString[SWITCH_INDEX       ]="ARM";
   panelIndexString[FEET_INDEX       ]="FOO";
   panelIndexString[FEET_PARAM_INDEX]="FOP";
   panelIndexString[WALK_INDEX       ]="WLK";
   panelIndexString[BLANK_INDEX      ]="BLA";
 }

 // Labels for simulated time and total error
 static Label timeLabel=new Label("Time = 0.0");
 
 // some things only updated when IterateBug() runs
 static Label errorLabel=new Label("Tot. err. = 0.0");
 /**
  * Refreshed on every IterateBug from theBug.totalError() and fed both to errorLabel and to
  * oscilloscope channel 4.
  */
 static double totalError=0.0;

 // Choose whether to display the animation, an oscilloscope
 //  or nothing.
 static final int NUM_DISPLAYS=3;
 /**
  * These index displayIndexString and displaySelectorBoxes, and DisplayMode holds one of them.
  */
 static final int ANIMATION_DISPLAY=0, OSCILLOSCOPE_DISPLAY=1, NO_DISPLAY=2;
  /**
   * Decides which canvas RepaintDisplay repaints and whether IterateBug draws the animation
   * directly.
   */
  static int DisplayMode=ANIMATION_DISPLAY;
  static final String[] displayIndexString=new String[NUM_DISPLAYS];
  static {
   displayIndexString[ANIMATION_DISPLAY ]="ANIM";
   displayIndexString[OSCILLOSCOPE_DISPLAY ]="OSC";
   displayIndexString[NO_DISPLAY ]="NONE";
  }
  /**
   * Uses displayPanelLayout to show one of the bug canvas, the oscilloscope canvas or an empty
   * panel.
   */
  Panel displayPanel = new Panel();
  CardLayout displayPanelLayout=new CardLayout();
  CheckboxGroup displaySelectorGroup=new CheckboxGroup();
  Checkbox[] displaySelectorBoxes=new Checkbox[NUM_DISPLAYS];

 // Number of iterations between redraws (0 = every iteration)
 static int AnimationInterval=0;
  /**
   * Reset by StartAnimation and incremented once per IterateBug; compared with AnimationInterval
   * to decide when to redraw.
   */
  static int TicksSinceDrawn=0;

 // Global enable switches for the upper and lower levels.
  static Checkbox enableUpperCheckbox, enableLowerCheckbox;

 // Labels, scrollbars and enable boxes for the top-level controllers.
  static Label[]
   perception2Label=new Label[NUM_UPPLOWER],
   reference2Label = new Label[NUM_UPPLOWER],
   error2Label = new Label[NUM_UPPLOWER],
   output2Label = new Label[NUM_UPPLOWER];
  /**
   * Each reference label and scrollbar share a panel so the pair moves as one component between
   * the TOP LEVEL and REFERENCES cards.
   */
  static Scrollbar[] reference2Scroll = new Scrollbar[NUM_UPPLOWER];
  static Panel[] reference2Panel=new Panel[NUM_UPPLOWER];
  static Checkbox[] enabled2Checkbox = new Checkbox[NUM_UPPLOWER];
  
 // The same for the joint controllers of each arm.
  static Label[][] perception1Label = new Label[NUM_UPPLOWER][3],
   reference1Label = new Label[NUM_UPPLOWER][3],
   error1Label = new Label[NUM_UPPLOWER][3],
   output1Label = new Label[NUM_UPPLOWER][3];
  /**
   * Indexed [limb][joint]; joint 0 is shoulder pitch, 1 elbow and 2 shoulder yaw, following
   * jointNames.
   */
  static Scrollbar[][] reference1Scroll=new Scrollbar[NUM_UPPLOWER][3];
  static Panel[][] reference1Panel=new Panel[NUM_UPPLOWER][3];
  static Checkbox[][] enabled1Checkbox=new Checkbox[NUM_UPPLOWER][3];

  /**
   * Indexed [limb][foot degree of freedom].
   */
  static Label[][] footPerceptionLabel = new Label[NUM_UPPLOWER][Bug.NUM_FEET_DF],
   footOutputLabel = new Label[NUM_UPPLOWER][Bug.NUM_FEET_DF];
  static Checkbox[][] footEnabledCheckbox=new Checkbox[NUM_UPPLOWER][Bug.NUM_FEET_DF];

 // Scrollbar ranges for the reference values.
 static final int[] reference2imax={100, 100, 100, 100, 100, 100};
 /**
  * Scrollbar values 0..100 cover dmin..dmax: height 0 to 20, forwards and right -10 to 10,
  * heading, pitch and roll -π/2 to π/2.
  */
 static final double
  reference2dmin[]={0.0, -10.0, -10.0, -Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0},
  reference2dmax[]={20.0, 10.0, 10.0, Math.PI/2.0, Math.PI/2.0, Math.PI/2.0};
 /**
  * Every joint reference uses 0..100 over -π/2..π/2.
  */
 static final int[][] reference1imax={
   {100, 100, 100}, {100, 100, 100}, {100, 100, 100},
   {100, 100, 100}, {100, 100, 100}, {100, 100, 100}};
 static final double[][]
  reference1dmin={
  {-Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0},
  {-Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0},
  {-Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0},
  {-Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0},
  {-Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0},
  {-Math.PI/2.0, -Math.PI/2.0, -Math.PI/2.0}},
  reference1dmax={
  {Math.PI/2.0, Math.PI/2.0, Math.PI/2.0},
  {Math.PI/2.0, Math.PI/2.0, Math.PI/2.0},
  {Math.PI/2.0, Math.PI/2.0, Math.PI/2.0},
  {Math.PI/2.0, Math.PI/2.0, Math.PI/2.0},
  {Math.PI/2.0, Math.PI/2.0, Math.PI/2.0},
  {Math.PI/2.0, Math.PI/2.0, Math.PI/2.0}};

  /**
   * Indexed [limb][top-level controller]; each shows three sign characters, one per joint, filled
   * by RestoreControlValues.
   */
  Label[][] linkageLabel=new Label[NUM_UPPLOWER][NUM_UPPLOWER];

  /**
   * Created in createControls and handed to each Arm by initialiseBug as aliveBox and groundBox.
   */
  static Checkbox[] armAliveCheckbox;
  static Checkbox[] armGroundedCheckbox;

 // General parameters.
 // ScaleIntToDouble() and ScaleDoubleToInt() convert between
 //  scrollbar values and the ranges below.

 static final int NUM_PARAMETERS=22;
 /**
  * Each index selects one entry of parameterStrings, parameterdmin, parameterdmax, parameterimax
  * and the parameter widgets; indices 0..3 also address controlParams of the joint PID controllers
  * in DOcontrolScroll.
  */
 static final int
   PROP_PARAM=0, DIFF_PARAM=1, INT_PARAM=2, LEAK_PARAM=3, MASS_PARAM=4,
   DIST_PARAM=5, ANGDIST_PARAM=6, DISTLEAK_PARAM=7, ANIMATION_PARAM=8,
   CORR_PARAM=9, HEIGHT_PARAM=10, FORWARDS_PARAM=11, RIGHT_PARAM=12,
   HEADING_PARAM=13, PITCH_PARAM=14, ROLL_PARAM=15, POKE_FORCE_PARAM=16,
   POKE_TORQUE_PARAM=17, POKE_PERIOD_PARAM=18, POKE_INT_PARAM=19,
   POKE_POINT_PARAM=20, STEP_TIME_PARAM=21;

  /**
   * Entries left unset keep Java's default 0.0, so most parameters start their range at zero; the
   * six output parameters and the two poke strengths go negative.
   */
  double parameterdmin[]=new double[NUM_PARAMETERS]; {
   // assume zero for all values not set
   parameterdmin[MASS_PARAM]=0.01;
   parameterdmin[HEIGHT_PARAM]=-1;
   parameterdmin[FORWARDS_PARAM]=-1;
   parameterdmin[RIGHT_PARAM]=-1;
   parameterdmin[HEADING_PARAM]=-1;
   parameterdmin[PITCH_PARAM]=-1;
   parameterdmin[ROLL_PARAM]=-1;
   parameterdmin[POKE_FORCE_PARAM]=-10.0;
   parameterdmin[POKE_TORQUE_PARAM]=-100.0;
  }
  /**
   * One maximum per index in constant order: Prop. 200, Diff. 50, Integral 100, and so on up to
   * Step time 1.
   */
  double parameterdmax[]={200.0, 50.0, 100.0, 5.0, 1.0, 100.0, 100.0, 0.05, 4.0, 200.0,
			 1,1,1,1,1,1,10,100,100,100, 1,1};
  /**
   * Scrollbar value range per parameter; ANIMATION_PARAM's value is used raw as the redraw
   * interval, so its 100 is a tick count rather than a scale.
   */
  int parameterimax[]={100, 100, 100, 100, 99, 100, 100, 100, 100, 100,
		      100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
		      100, 100};
  /**
   * Left-hand labels of the PARAMETERS card, built in index order.
   */
  String[] parameterStrings=new String[NUM_PARAMETERS]; {
   parameterStrings[PROP_PARAM           ]=
   "Prop.";
   parameterStrings[DIFF_PARAM           ]=
   "Diff.";
   parameterStrings[INT_PARAM            ]=
   "Integral";
   parameterStrings[LEAK_PARAM           ]=
   "Int. leakage";
   parameterStrings[MASS_PARAM           ]=
   "Mass";
   parameterStrings[DIST_PARAM           ]=
   "Dist. force";
   parameterStrings[ANGDIST_PARAM        ]=
   "Dist. torque";
   parameterStrings[DISTLEAK_PARAM       ]=
   "Dist. leakage";
   parameterStrings[ANIMATION_PARAM      ]=
   "Anim. interval";	// Number of updates between screen redraws
   parameterStrings[CORR_PARAM           ]=
   "Corr. interval";	// Seconds over which correlations are measured
   parameterStrings[HEIGHT_PARAM         ]=
   "Height output";
   parameterStrings[FORWARDS_PARAM       ]=
   "Fwd. output";
   parameterStrings[RIGHT_PARAM	         ]=
   "Right output";
   parameterStrings[HEADING_PARAM        ]=
   "Heading output";
   parameterStrings[PITCH_PARAM          ]=
   "Pitch output";
   parameterStrings[ROLL_PARAM           ]=
   "Roll output";
   parameterStrings[POKE_FORCE_PARAM     ]=
   "Poke force";	// Force used on hitting a poke button
   parameterStrings[POKE_TORQUE_PARAM    ]=
   "Poke torque";	// Torque used on hitting a poke button
   parameterStrings[POKE_PERIOD_PARAM    ]=
   "Poke period";	// Period of the disturbance
   parameterStrings[POKE_INT_PARAM       ]=
   "Poke time";		// Time for which poke lasts
   parameterStrings[POKE_POINT_PARAM     ]=
   "Poke pointiness";	// 0 = sine, 1 = boxcar
   parameterStrings[STEP_TIME_PARAM      ]=
   "Step time"; 	// Time between steps when walking
  }

  /**
   * Created in createControls and laid out as name, value and scrollbar triples on the PARAMETERS
   * card.
   */
  Label[] parameterName=new Label[NUM_PARAMETERS];
  Label[] parameterLabel=new Label[NUM_PARAMETERS];
  Scrollbar[] parameterScroll=new Scrollbar[NUM_PARAMETERS];

  /**
   * Toggling it sets the static showForces flag.
   */
  Checkbox   forceCheckbox;

 // For Controllers[0]..[5] to get their own parameters:

  Panel[][] upperParamPanel = new Panel[NUM_UPPLOWER][NUM_PARAMETERS/6+1];
  
  /**
   * NUM_PARAMETERS/6+1 is 22/6+1 = 4, the four PID settings of each top-level controller; the
   * names follow controlParams order.
   */
  String[] controlParamNames = new String[NUM_PARAMETERS/6+1];
  {
    controlParamNames[0] = "Proportional";
    controlParamNames[1] = "Differential";
    controlParamNames[2] = "Integral";
    controlParamNames[3] = "Int. leakage";
  }
    
  Label[][] controlParamLabel = new Label[NUM_UPPLOWER][NUM_PARAMETERS/6+1];
  Scrollbar[][] controlParamScroll = new Scrollbar[NUM_UPPLOWER][NUM_PARAMETERS/6+1];
  /**
   * Left at 0.0 for all four settings.
   */
  double[] controlParamdmin = new double[NUM_PARAMETERS/6+1];
  /**
   * Upper bounds for proportional, differential, integral and leakage on the top-level
   * controllers.
   */
  double[] controlParamdmax = new double[] {100.0,50.0,1.0,0.5};
  int[] controlParamimax = new int[] {100, 100, 100, 100};
  
  /**
   * Indexed [foot degree of freedom][PID setting]; one set of widgets drives that setting on all
   * six feet.
   */
  Panel[][] footParamPanel = new Panel[Bug.NUM_FEET_DF][4];
  Label[][] footControlParamLabel = new Label[Bug.NUM_FEET_DF][4];
  Scrollbar[][] footControlParamScroll = new Scrollbar[Bug.NUM_FEET_DF][4];
  double[] footControlParamdmin = new double[4];
  /**
   * Upper bounds for the four foot PID settings in controlParams order; the minima stay 0.0.
   */
  double[] footControlParamdmax = new double[] {200.0,50.0,20.0,.5};
  int[] footControlParamimax = new int[] {100, 100, 100, 100};

 // walking control buttons

  static final int NUM_WALK_PROGRAMS=5;
  /**
   * Indices of walkProgramNames and walkProgramButton; IterateBug turns each program other than
   * STOP_WALKING into a leg action for Bug.WalkLegPair.
   */
  static final int
    STOP_WALKING=0,
    WALK_FORWARDS=1,
    WALK_BACKWARDS=2,
    TURN_RIGHT=3,
    TURN_LEFT=4;

  /**
   * Column j heads the walk buttons whose action code passed to WalkLegPair is j, so this order
   * must match the action codes Bug expects.
   */
  String[] walkActionNames=new String[Bug.NUM_WALK_ACTIONS]; {
   walkActionNames[0]="Raise";
   walkActionNames[1]="Forwards";
   walkActionNames[2]="Back";
   walkActionNames[3]="Down";
   walkActionNames[4]="Step fwd.";
   walkActionNames[5]="Step back";
   walkActionNames[6]="Turn right";
   walkActionNames[7]="Turn left";
  }
  /**
   * Labels for the five program buttons at the foot of the WALK card.
   */
  String[] walkProgramNames=new String[NUM_WALK_PROGRAMS]; {
   walkProgramNames[STOP_WALKING]="Stop walking";
   walkProgramNames[WALK_FORWARDS]="Walk fwds.";
   walkProgramNames[WALK_BACKWARDS]="Walk back";
   walkProgramNames[TURN_RIGHT]="Turn right";
   walkProgramNames[TURN_LEFT]="Turn left";
  }
 
  /**
   * Indexed [leg pair 0..2][action]; the buttons carry blank labels because the column headings
   * name the action.
   */
  Button[][] walkButton;
  Button[] walkProgramButton=new Button[NUM_WALK_PROGRAMS];

 // The Bug itself, and its drawings.

  Bug theBug=new Bug();

 //  (a) The animation canvas and its projection object.
 final static double initViewDistance=300.0;
 /**
  * ChangeView interpolates the view distance between these two values from the zoom scrollbar.
  */
 final static double minViewDistance=60.0;
 final static double maxViewDistance=1500.0;
 /**
  * Only used to place the initial projection below.
  */
 static double viewDistance=initViewDistance;
 final static double INITPROJECTIONSCALE=2.0;
 /**
  * 1.732 approximates the square root of 3, so this starting position lies viewDistance away along
  * the (1,1,1) diagonal with scale 2.0; ChangeView with the initial scroll values gives distance
  * 290.4 and scale about 2.07 instead.
  */
 Projection projection = new Projection(new Coord3(viewDistance/1.732,
		               viewDistance/1.732,
		               viewDistance/1.732),
	INITPROJECTIONSCALE);
 /**
  * Created in createLayout, where it becomes the animation card of displayPanel.
  */
 BugCanvas bugCanvas;

 //  (b) The oscilloscope canvas.
 OscilloscopeCanvas oscilloscopeCanvas =
    new OscilloscopeCanvas(theBug,delta_t);

 // Poke buttons for disturbances.
 final static int NUM_POKE_BUTTONS=6,
		  HT_BUTTON=0,
		  FWD_BUTTON=1,
		  RT_BUTTON=2,
		  HDG_BUTTON=3,
		  PCH_BUTTON=4,
		  RL_BUTTON=5;
  /**
   * Labels for the six poke buttons; DOpokeButtons maps each index to one force or torque
   * component.
   */
  String[] pokeButtonNames=new String[NUM_POKE_BUTTONS]; {
   pokeButtonNames[HT_BUTTON      ]="Ht.";
   pokeButtonNames[FWD_BUTTON      ]="Fwd.";
   pokeButtonNames[RT_BUTTON      ]="Rt.";
   pokeButtonNames[HDG_BUTTON      ]="Hdg.";
   pokeButtonNames[PCH_BUTTON      ]="Pch.";
   pokeButtonNames[RL_BUTTON      ]="Rl.";	
  }

  Button[] pokeButtons = new Button[NUM_POKE_BUTTONS];
 
 // universal control buttons
 Button runButton,
	stepButton,
	initGeomButton, initViewButton,
	corrButton,
	clearMessagesButton;
  
 // Scrolls for heading, pitch and zoom of the view
  Scrollbar headingScroll, pitchScroll, zoomScroll;
  
 // The cards, selected by the card selector checkboxes.

  Panel cardsPanel=new Panel();
  /**
   * Flips between the panels in cardsPanels by their panelIndexString names.
   */
  CardLayout cardsPanelLayout=new CardLayout();
  CheckboxGroup cardSelectorGroup=new CheckboxGroup();
  /**
   * Excludes BLANK_INDEX, the last index, so the selector loops never create a box for it.
   */
  static final int NUM_CARDS=NUM_PANELS-1;
  Checkbox[] cardSelectorBoxes=new Checkbox[NUM_CARDS];

  /**
   * Holds a panel for BLANK_INDEX too, which stays empty and is shown while another card is
   * rebuilt.
   */
  Panel[] cardsPanels = new Panel[NUM_PANELS];

 // Some constants used in the bug geometry.
 static final double
  MAXHEIGHT=100.0; // Maximum height of the bug above ground.

 /**
  * IterateBug compares its square with x*x+z*z.
  */
 static final double TETHERLENGTH = 100.0;
 static final double MAXNETFORCE = 10.0;
 static final double MAXTORQUE= 10.0;
 static final int SCROLLMAXTORQUE=1000;

 // Initial view settings
 static final int INITHEADING=45;
 /**
  * atan2(1, √2) is about 35.26 degrees, the elevation of the (1,1,1) diagonal; truncation gives
  * -35, and ChangeView negates the scroll value, so the view starts looking down from above.
  */
 static final int INITPITCH=-(int)(Math.atan2(1.0,Math.sqrt(2))*
					   180.0/Math.PI);
 /**
  * With zoom 16, ChangeView gives a view distance of 60 + 1440 × 0.16 = 290.4.
  */
 static final int INITZOOM=16;
 static final String
  setAString="Show angles", setARefString="Show angle ref. values";

 /**
  * DebugMessage discards everything while this is false.
  */
 static boolean allowDebugMessages=false;
 
 //Start and stop the bug & set some updating constants.
 static boolean allowAnimation=false;
 /**
  * Simulated seconds advanced by each IterateBug, used for MoveBug and pokeTime and passed to the
  * oscilloscope canvas.
  */
 static double delta_t = 0.02;

 //  Frame-rate timing
 long lastTime=0;
 /**
  * Ring-buffer length for UpdateFrameRate, which measures the time across the last NUMTIMES
  * frames.
  */
 int NUMTIMES = 10;
 int lastTimeIndex=0;
 double[] lastTimes = new double[NUMTIMES];
 
 static boolean
  showForces = true;

 // Thread running the animation
 static AnimationThread animation;

 /**
  * Set by DOpokeButtons: true pokes constDisturbingForce, false pokes constDisturbingTorque, at
  * index pokeComponent.
  */
 static boolean doPokeForce = true;
 static int pokeComponent = 0;
 
 /**
  * pokeTime is time since the poke began and drives DisturbanceSize; pokeStopTime is the global
  * time the poke ends, and 0 means no poke is running.
  */
 static double pokeTime = 0.0;
 static double pokeStopTime = 0.0;
 /**
  * pokeInterval is the poke's duration and pokePeriod its wave period; both start at 15 seconds,
  * so a default poke is one full sine cycle.
  */
 static double pokeInterval = 15.0;
 static double pokePeriod = pokeInterval;
 static double pokeForce = -5.0;
 static double pokeTorque = 100.0;
 static double pokePointiness=0.0;
 
 /**
  * A correlationStop above zero means a measurement runs until that global time; StopCorrelations
  * sets it back to 0.
  */
 static double correlationInterval=6.0;
 static double correlationStart=0.0;
 static double correlationStop=0.0;
 // Running statistics for the correlations
 double x_mean=0.0;
 /**
  * Running means, population variances (the _sq fields) and covariances, updated by
  * IncrCorrelations; the deltas only carry each sample's shift of the mean.
  */
 double y_mean=0.0;
 double z_mean=0.0;
 double x_delta=0.0;
 double y_delta=0.0;
 double z_delta=0.0;
 double x_sq=0.0;
 double y_sq=0.0;
 double z_sq=0.0;
 double xy_moment=0.0;
 double xz_moment=0.0;
 int numCorrValues=0;

 // For walking
 static double stepInterval=0.3;
 /**
  * Leg pair 0..2 that the next automatic walking step moves.
  */
 int lastWalkedLeg=0;
 /**
  * Global time at which the running walk program takes its next step.
  */
 double nextStepTime=0.0;
 int walkProgram=STOP_WALKING;
 
 /**
  * Builds every control before initialiseBug, which reads the arm checkboxes, so the order of
  * these calls matters.
  */
 public void init() {
  createLayout();
  InitFrameRate();

  initialiseBug();
 }

 /**
  * Brings the interface into line with the Bug's state; the reset button calls theBug.initBug
  * first and then this.
  */
 public void initialiseBug() {
  timeLabel.setText("Time "+DoubleToString(theBug.globalTime,3));
  AnimationInterval=0;
  pokeStopTime=0.0;

  // A measurement still running would mix samples from before and after the reset, so it is closed
  // now and its result printed.
  if (correlationStop>0.0) StopCorrelations();

  for (int i=0;i<NUM_UPPLOWER;i++) {
   Arm a=theBug.arms[i];
   
   // Each Arm keeps its own two switch checkboxes, and the boxes are then set from the Arm's
   // flags.
   a.aliveBox=armAliveCheckbox[i];a.groundBox=armGroundedCheckbox[i];
   
   a.aliveBox.setState(a.alive);a.groundBox.setState(a.groundContact);
  }
  // References are copied from perceptions so every controller starts with zero error;
  // UpdateControl then recomputes outputs, and RestoreControlValues(true) redraws the current card
  // including its scrollbars.
  SetReferencesFromCurrentPerceptions();
  theBug.UpdateControl();
  RestoreControlValues(true);
  RestoreCheckboxes();
 }

 // Handle inputs to the view scrollbars, control scrollbars and
 //  toggle buttons.
 
 public void adjustmentValueChanged(AdjustmentEvent evt) {
  // Suspending keeps the animation thread from changing the Bug while this handler does.
  boolean wasAnimating = SuspendAnimation();
  
  Scrollbar g = (Scrollbar)(evt.getSource());
  
  // View scrollbars are tried first; anything else goes to DOcontrolScroll, which ignores
  // scrollbars it does not own.
  if (!DOheadingPitchScroll(g)) DOcontrolScroll(g);
  
  if(wasAnimating)
    ResumeAnimation(wasAnimating);
 }

 public void actionPerformed(ActionEvent evt) {
  boolean wasAnimating = SuspendAnimation();
  
  // Every ActionListener registration in createControls is on a Button, so this cast holds.
  Button b = (Button)(evt.getSource());

  // Do poke buttons.
  if (DOpokeButtons(b)) {
   // Pokes only change disturbance settings, so the thread resumes; the Run and Step branches
   // below return without resuming because they stop or start the thread themselves.
   ResumeAnimation(wasAnimating);
   return;
  }

  // Animate/stop button
  if (DOrunButton(b))
   return;
  
  // one-step button
  if (DOstepButton(b))
   return;

  // Do correlation button
  if (DOcorrButton(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }

  // Reset bug button
  if (DOinitGeomButton(b)) {
   // Reset calls StopAnimation, which nulls the thread, so this resume does nothing and the Bug
   // stays stopped after a reset.
   ResumeAnimation(wasAnimating);
   return;
  }

  // Reset view angle button
  if (DOinitViewButton(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }

  // Clear messages
  if (DOclearMessagesButton(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }

  // Walking control buttons
  if (DOwalkButton(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }

  // Walking program-control buttons
  if (DOwalkProgramButton(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }
  
  // Reached for a button no helper claims; the thread is resumed unchanged.
  ResumeAnimation(wasAnimating);
 }

 public void itemStateChanged(ItemEvent evt) {
  boolean wasAnimating = SuspendAnimation();

  // Only checkboxes are given this listener, so the cast holds.
  Checkbox b = (Checkbox)(evt.getSource());
  
  // Each helper returns true only for its own boxes, so at most one of them acts on an event.
  if (DOdisplaySelectorGroup(b)) {
   ResumeAnimation(wasAnimating);
   return;
  } else
  if (DOcardSelectorGroup(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }
  
  if (DOenableUpperCheckbox(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }
  if (DOenableLowerCheckbox(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }
  
  if (DOcontrolEnable(b)) {
   ResumeAnimation(wasAnimating);
   return;
  }
  
  if (DoforceCheckbox(b)) {
   ResumeAnimation(wasAnimating);
   return;
  } 
  ResumeAnimation(wasAnimating);
 }

 // Sets all checkboxes from the state of the bug; called during
 //  initialisation and when the bug is reset.
  
  void RestoreCheckboxes() {
    Controller[] cs;

    cs = theBug.bodyController;

    // The Upper level box is ticked only when all six top-level controllers are enabled; one
    // disabled controller leaves it clear.
    boolean allEnabled=true;  
    for (int i = 0; i<NUM_UPPLOWER; i++) {
      boolean enabled = cs[i].enabled;
      enabled2Checkbox[i].setState(enabled);
      allEnabled &= enabled;
    }
    enableUpperCheckbox.setState(allEnabled);

    // Same rule over all eighteen joint controllers for the Lower level box.
    allEnabled = true;
    for (int i = 0; i<NUM_UPPLOWER; i++) {
      cs = theBug.armJointVelController[i];
      for (int j = 0; j<3; j++) {
	boolean enabled = cs[j].enabled;
	
	enabled1Checkbox[i][j].setState(enabled);
        allEnabled &= enabled;
      }
    }
    enableLowerCheckbox.setState(allEnabled);

    // Alive and grounded boxes copy each Arm's flags.
    for (int i=0; i<NUM_UPPLOWER;i++) {
     armAliveCheckbox[i].setState(theBug.arms[i].alive);
    }
    
    for (int i=0; i<NUM_UPPLOWER;i++) {
     armGroundedCheckbox[i].setState(theBug.arms[i].groundContact);
    }
  }

 // Reads the reference values from the scrollbars into the controllers.
 void UpdateReferencesFromUser() {
  Controller[] cs;
  boolean x=false; // Is any top-level controller enabled?
  
  double v;
  
  for (int i=0; i<NUM_UPPLOWER; i++) {
    // Each top-level reference is read from its scrollbar and scaled into dmin..dmax;
    // ScaleIntToDouble takes (value, imax, dmin, dmax) whereas ScaleDoubleToInt takes (value,
    // dmin, dmax, imax).
    v=
      JRKUtils.ScaleIntToDouble(reference2Scroll[i].getValue(),
				reference2imax[i],reference2dmin[i],reference2dmax[i]);

    Controller c = theBug.bodyController[i];
    c.acceptReference(v);

    x |= c.enabled;
  }
  
  
  if (!x) return; // no enabled controller, don't reset bottom ones.
  // Otherwise all eighteen joint references are reloaded from their scrollbars the same way.
  for (int i=0; i<NUM_UPPLOWER; i++) {
   cs = theBug.armJointVelController[i];
    for (int j=0;j<3;j++) {
      v=
	JRKUtils.ScaleIntToDouble(reference1Scroll[i][j].getValue(),
				  reference1imax[i][j],reference1dmin[i][j],reference1dmax[i][j]);
      cs[j].acceptReference(v);
    }
  }

 }
  
 // Sets every controller's reference to its current perception.

 public void SetReferencesFromCurrentPerceptions() {
   Controller[] c = theBug.bodyController;
   // Translation index 1 is height, so the height reference becomes the current altitude.
   c[Bug.HEIGHT_DF].acceptReference(theBug.translation.xyz[1]);
   
   // Forwards and right come from the x and z components of FootprintOffset rather than from the
   // translation.
   Coord3 offset = theBug.FootprintOffset();
   c[Bug.FORWARDS_DF].acceptReference(offset.xyz[0]);
   c[Bug.RIGHT_DF].acceptReference(offset.xyz[2]);
   
   // Heading uses HeadingPerception, while pitch and roll take components 1 and 2 of
   // toHeadingPitchRoll; component 0 is not used.
   Coord3 hpr = theBug.orientation.toHeadingPitchRoll();
   
   c[Bug.HEADING_DF].acceptReference(theBug.HeadingPerception());
   c[Bug.PITCH_DF].acceptReference(hpr.xyz[1]);
   c[Bug.ROLL_DF].acceptReference(hpr.xyz[2]);

   // Joint references take each arm's current joint angles, so the lower level also starts with no
   // error.
   Arm[] a = theBug.arms;
   for (int i=0; i<NUM_UPPLOWER; i++) {
     Controller[] cs = theBug.armJointVelController[i];
     for (int j=0;j<3;j++)
       cs[j].acceptReference(a[i].jointAngles[j]);
   }
  }
 
 // Methods that create components of the interface
 
 void createControls() {
  // Creates every control and registers this object on it; nothing is placed in a container here,
  // which is left to createLayout and ReconstructCard.
  runButton = new Button("Run");
  runButton.addActionListener(this);
  stepButton = new Button("Step");
  stepButton.addActionListener(this);
  corrButton = new Button("Corr.");
  corrButton.addActionListener(this);
  initGeomButton = new Button("Reset bug");
  initGeomButton.addActionListener(this);
  initViewButton = new Button("Reset view");
  initViewButton.addActionListener(this);
  clearMessagesButton = new Button("Clear messages");
  clearMessagesButton.addActionListener(this);
  
  for (int i=0;i<NUM_POKE_BUTTONS;i++) {
    Button b=new Button(pokeButtonNames[i]);
    pokeButtons[i]=b;
    b.addActionListener(this);
  }

  // Three leg pairs by Bug.NUM_WALK_ACTIONS actions.
  walkButton=new Button[3][Bug.NUM_WALK_ACTIONS];
  for (int i=0;i<3;i++)
   for (int j=0;j<Bug.NUM_WALK_ACTIONS;j++) {
    Button b=new Button(" ");
    walkButton[i][j]=b;
    b.addActionListener(this);
   }

  for (int i=0;i<NUM_WALK_PROGRAMS;i++) {
    Button b=new Button(walkProgramNames[i]);
    walkProgramButton[i]=b;
    b.addActionListener(this);
  }

  enableUpperCheckbox = new Checkbox("Upper level");
  enableUpperCheckbox.addItemListener(this);
  enableLowerCheckbox = new Checkbox("Lower level");
  enableLowerCheckbox.addItemListener(this);
  forceCheckbox = new Checkbox("Show forces",true);
  forceCheckbox.addItemListener(this);
  // The three display boxes form one radio group with Animation selected, matching
  // SelectDisplayCard(ANIMATION_DISPLAY) in createLayout.
  displaySelectorBoxes[ANIMATION_DISPLAY]=
  new Checkbox("Animation",displaySelectorGroup,true);
  displaySelectorBoxes[OSCILLOSCOPE_DISPLAY]=
  new Checkbox("Oscilloscope",displaySelectorGroup,false);
  displaySelectorBoxes[NO_DISPLAY]=
  new Checkbox("No display",displaySelectorGroup,false);
  for (int i=0;i<NUM_DISPLAYS;i++)
   displaySelectorBoxes[i].addItemListener(this);

  // Parameters starts selected, matching SelectControlCard(PAR_INDEX) in createLayout.
  cardSelectorBoxes[TOP_INDEX]=new Checkbox("Top level",cardSelectorGroup,false);
  cardSelectorBoxes[SHP_INDEX]=new Checkbox("Sh. pitch",cardSelectorGroup,false);
  cardSelectorBoxes[ELB_INDEX]=new Checkbox("Elbow",cardSelectorGroup,false);
  cardSelectorBoxes[SHY_INDEX]=new Checkbox("Sh. yaw",cardSelectorGroup,false);
  cardSelectorBoxes[LIN_INDEX]=new Checkbox("Linkage",cardSelectorGroup,false);
  cardSelectorBoxes[PER_INDEX]=new Checkbox("Perceptions",cardSelectorGroup,false);
  cardSelectorBoxes[REF_INDEX]=new Checkbox("References",cardSelectorGroup,false);
  cardSelectorBoxes[ERR_INDEX]=new Checkbox("Errors",cardSelectorGroup,false);
  cardSelectorBoxes[OUT_INDEX]=new Checkbox("Outputs",cardSelectorGroup,false);
  cardSelectorBoxes[TOPPAR_INDEX       ]=new Checkbox("Top params.",cardSelectorGroup,false);
  cardSelectorBoxes[PAR_INDEX]=new Checkbox("Parameters",cardSelectorGroup,true);
  cardSelectorBoxes[SWITCH_INDEX       ]=new Checkbox("Switches",cardSelectorGroup,false);
  cardSelectorBoxes[FEET_INDEX       ]=new Checkbox("Feet",cardSelectorGroup,false);
  cardSelectorBoxes[FEET_PARAM_INDEX]=new Checkbox("Feet params.",cardSelectorGroup,false);
  cardSelectorBoxes[WALK_INDEX       ]=new Checkbox("Walk",cardSelectorGroup,false);
  for (int i=0;i<NUM_CARDS;i++)
   cardSelectorBoxes[i].addItemListener(this);

  // AWT's highest reachable value is maximum minus visible amount, so heading runs -225..134,
  // pitch -90..89 and zoom 0..99.
  headingScroll = new Scrollbar(Scrollbar.HORIZONTAL,INITHEADING,1,-225,135);
  headingScroll.addAdjustmentListener(this);
  headingScroll.setUnitIncrement(1);
  headingScroll.setBlockIncrement(10);
  pitchScroll = new Scrollbar(Scrollbar.HORIZONTAL,INITPITCH,1,-90,90);
  pitchScroll.addAdjustmentListener(this);
  pitchScroll.setUnitIncrement(1);
  pitchScroll.setBlockIncrement(10);
  zoomScroll = new Scrollbar(Scrollbar.HORIZONTAL,INITZOOM,1,0,100);
  zoomScroll.addAdjustmentListener(this);
  zoomScroll.setUnitIncrement(1);
  zoomScroll.setBlockIncrement(10);

  for (int i=0;i<NUM_UPPLOWER;i++) {
   perception2Label[i]=new Label("000.0",Label.CENTER);
   reference2Label[i]=new Label("000.0",Label.RIGHT);
   // A visible amount of 10 with maximum imax+10 makes the reachable values exactly 0..imax; the
   // start value is 0.0 converted into scrollbar units.
   reference2Scroll[i]=
    new Scrollbar(Scrollbar.HORIZONTAL,
		  JRKUtils.ScaleDoubleToInt(0.0,reference2dmin[i],reference2dmax[i],reference2imax[i]),
		 10,0,reference2imax[i]+10);
   reference2Scroll[i].addAdjustmentListener(this);
   error2Label[i]=new Label("000.0",Label.CENTER);
   output2Label[i]=new Label("000.0",Label.CENTER);
   enabled2Checkbox[i]=new Checkbox("");
   enabled2Checkbox[i].addItemListener(this);
   perception2Label[i].setText("0.0");
   reference2Label[i].setText("0.0");
   error2Label[i].setText("0.0");
   output2Label[i].setText("0.0");
  }
  for (int i=0;i<NUM_UPPLOWER;i++) {
   for (int j=0;j<3;j++) {
    perception1Label[i][j]=new Label("000.0",Label.CENTER);
    reference1Label[i][j]=new Label("000.0",Label.CENTER);
    reference1Scroll[i][j]=
     new Scrollbar(Scrollbar.HORIZONTAL,
		   JRKUtils.ScaleDoubleToInt(0.0,reference1dmin[i][j],reference1dmax[i][j],reference1imax[i][j]),
		  10,0,reference1imax[i][j]+10);
   reference1Scroll[i][j].addAdjustmentListener(this);
   error1Label[i][j]=new Label("000.0",Label.CENTER);
   output1Label[i][j]=new Label("000.0",Label.CENTER);
   enabled1Checkbox[i][j]=new Checkbox("");
   enabled1Checkbox[i][j].addItemListener(this);
   perception1Label[i][j].setText("0.0");
   reference1Label[i][j].setText("0.0");
   error1Label[i][j].setText("0.0");
   output1Label[i][j].setText("0.0");
   }
  }
  for (int i=0;i<NUM_UPPLOWER;i++) {
   for (int j=0;j<NUM_UPPLOWER;j++) {
    linkageLabel[i][j]=new Label("(...)",Label.CENTER);
   }
  }
  
  // Parameter scrollbars start at 0.0 converted into each range; initialiseBug's
  // RestoreControlValues(true) then moves those on the current card to the Bug's actual values.
  for (int i=0;i<NUM_PARAMETERS;i++) {
    parameterName[i]=new Label(parameterStrings[i],Label.LEFT);
    parameterLabel[i]=new Label("0.000",Label.RIGHT);
    parameterScroll[i]=
      new Scrollbar(Scrollbar.HORIZONTAL,
		    JRKUtils.ScaleDoubleToInt(0,parameterdmin[i],parameterdmax[i],parameterimax[i]),
		    10,0,parameterimax[i]+10);
    
    parameterScroll[i].addAdjustmentListener(this);
  }
  
  armAliveCheckbox=new Checkbox[NUM_UPPLOWER];
  armGroundedCheckbox=new Checkbox[NUM_UPPLOWER];
  
    for (int i=0;i<NUM_UPPLOWER;i++) {
     armAliveCheckbox[i]=new Checkbox("");
      armAliveCheckbox[i].addItemListener(this);
     armGroundedCheckbox[i]=new Checkbox("");
     armGroundedCheckbox[i].addItemListener(this);
    }

  for (int i=0;i<NUM_UPPLOWER;i++) {
   for (int j=0;j<Bug.NUM_FEET_DF;j++) {
    footPerceptionLabel[i][j]=new Label("000.0",Label.CENTER);
    footOutputLabel[i][j]=new Label("000.0",Label.CENTER);
    // Foot controller boxes start ticked, and RestoreCheckboxes does not reset them.
    Checkbox cb=new Checkbox("");
    cb.setState(true);
    cb.addItemListener(this);
    footEnabledCheckbox[i][j]=cb;
   }
  }
  
  // Four PID widgets per top-level controller, since NUM_PARAMETERS/6+1 is 4.
  for(int i= 0; i < NUM_UPPLOWER; i++){
    for(int j= 0; j < NUM_PARAMETERS/6+1; j++){
      Label q = new Label("000.00");
      controlParamLabel[i][j] = q;
      Scrollbar r =
	new Scrollbar(Scrollbar.HORIZONTAL,
		      JRKUtils.ScaleDoubleToInt(0.0,controlParamdmin[j],controlParamdmax[j],controlParamimax[j]),
		      10,0,controlParamimax[j]+10);
       r.addAdjustmentListener(this);
       
       controlParamScroll[i][j] = r;
    }
  }

  // Foot widgets exist once per degree of freedom, not once per foot.
  for(int i=0;i<Bug.NUM_FEET_DF;i++) for(int j=0;j<4;j++) {
    Label q = new Label("000.00");
    Scrollbar r =
      new Scrollbar(Scrollbar.HORIZONTAL,
		    JRKUtils.ScaleDoubleToInt(0.0,footControlParamdmin[j],footControlParamdmax[j],footControlParamimax[j]),
		    10,0,footControlParamimax[j]+10);
    r.addAdjustmentListener(this);
    footControlParamLabel[i][j]=q;
    footControlParamScroll[i][j]=r;
  }
 }
 
 // Methods that create panes of the interface

 void createLayout() {	
  // Controls must exist before any panel adds them.
  createControls();
  
  // One column of two equal rows: display, pokes and messages above, buttons and cards below.
  setLayout(new GridLayout(0,1));
  Panel topPanel=new Panel();
  Panel rightPanel=new Panel();
  Panel bottomPanel=new Panel();
  add(topPanel);
  add(bottomPanel);

  topPanel.setLayout(new GridLayout(1,0));
  topPanel.add(displayPanel);
  topPanel.add(rightPanel);

  GridBagLayout gridBag=new GridBagLayout();
  GridBagConstraints c=new GridBagConstraints();
  c.fill=GridBagConstraints.BOTH;
  rightPanel.setLayout(gridBag);
  Panel pokePanel=new Panel();
  // Arguments are column, row, width, height, horizontal weight and vertical weight; the message
  // area alone gets horizontal weight, so it takes the spare width beside the poke buttons.
  AddToGrid(rightPanel,pokePanel,gridBag,c, 1,1,1,1, 0,1);
  AddToGrid(rightPanel,messageArea,gridBag,c,
	    2,1,1,1, 1,1);
  rightPanel.add(pokePanel);
  rightPanel.add(messageArea);
  
  // The six poke buttons stack in one column.
  pokePanel.setLayout(new GridLayout(0,1));
  for (int i=0;i<NUM_POKE_BUTTONS;i++)
   pokePanel.add(pokeButtons[i]);

  gridBag=new GridBagLayout();
  c=new GridBagConstraints();
  c.fill=GridBagConstraints.BOTH;
  bottomPanel.setLayout(gridBag);
  Panel buttonsPanel=new Panel();
  Panel bugViewPanel=new Panel();
  Panel selectorsPanel=new Panel();
  
  // Buttons and view controls share row 1, the selectors span both columns in row 2 and the cards
  // span both in row 3; only the cards panel takes spare horizontal space.
  AddToGrid(bottomPanel,buttonsPanel,gridBag,c, 1,1,1,1, 0,1);
  AddToGrid(bottomPanel,bugViewPanel,gridBag,c, 2,1,1,1, 0,1);
  AddToGrid(bottomPanel,selectorsPanel,gridBag,c,
   1,2,2,1, 0,1);
  AddToGrid(bottomPanel,cardsPanel,gridBag,c, 1,3,2,1, 1,1);
  
  gridBag=new GridBagLayout();
  c=new GridBagConstraints();
  c.fill=GridBagConstraints.BOTH;
  buttonsPanel.setLayout(gridBag);
  Panel stopGoPanel=new Panel();
  Panel enablersPanel=new Panel();
  AddToGrid(buttonsPanel,stopGoPanel,gridBag,c, 1,1,1,1, 0,1);
  AddToGrid(buttonsPanel,enablersPanel,gridBag,c, 1,2,1,1, 0,1);

  // Three columns with 2-pixel gaps give two rows of three buttons.
  stopGoPanel.setLayout(new GridLayout(0,3,2,2));
  stopGoPanel.add(runButton);
  stopGoPanel.add(stepButton);
  stopGoPanel.add(corrButton);
  stopGoPanel.add(initGeomButton);
  stopGoPanel.add(initViewButton);
  stopGoPanel.add(clearMessagesButton);

  displayPanel.setLayout(displayPanelLayout);
  bugCanvas=new BugCanvas(theBug,projection);
  Panel emptyCanvas=new Panel();
  // Display cards are named from displayIndexString so SelectDisplayCard can show them by index.
  displayPanel.add(displayIndexString[ANIMATION_DISPLAY],bugCanvas);
  displayPanel.add(displayIndexString[OSCILLOSCOPE_DISPLAY],oscilloscopeCanvas);
  displayPanel.add(displayIndexString[NO_DISPLAY],emptyCanvas);
    
  // Three columns, so the time and error labels begin the two rows.
  enablersPanel.setLayout(new GridLayout(0,3));
  enablersPanel.add(timeLabel);
  enablersPanel.add(enableUpperCheckbox);
  enablersPanel.add(enableLowerCheckbox);
  enablersPanel.add(errorLabel);
  enablersPanel.add(displaySelectorBoxes[ANIMATION_DISPLAY]);
  enablersPanel.add(displaySelectorBoxes[OSCILLOSCOPE_DISPLAY]);	
  
  gridBag=new GridBagLayout();
  c=new GridBagConstraints();
  c.fill=GridBagConstraints.HORIZONTAL;
  bugViewPanel.setLayout(gridBag);
  // Labels sit in column 1 with no weight and scrollbars in column 2 with horizontal weight 1, so
  // the bars take the extra width.
  AddToGrid(bugViewPanel, new Label("Heading",Label.CENTER),gridBag,c,
   1,1,1,1, 0,0);
  AddToGrid(bugViewPanel, headingScroll,gridBag,c,
   2,1,1,1, 1,0);
  AddToGrid(bugViewPanel, new Label("Pitch",Label.CENTER),gridBag,c,
   1,2,1,1, 0,0);
  AddToGrid(bugViewPanel, pitchScroll,gridBag,c,
   2,2,1,1, 1,0);
  AddToGrid(bugViewPanel, new Label("Zoom",Label.CENTER),gridBag,c,
   1,3,1,1, 0,0);
  AddToGrid(bugViewPanel, zoomScroll,gridBag,c,
   2,3,1,1, 1,0);
  
  selectorsPanel.setLayout(new GridLayout(0,5));
  for (int i=0;i<NUM_CARDS;i++)
   selectorsPanel.add(cardSelectorBoxes[i]);

  cardsPanel.setLayout(cardsPanelLayout);
  // One panel per index including BLANK, each registered under its panelIndexString name; contents
  // come later from ReconstructCard.
  for (int i=0; i<NUM_PANELS; i++) {
   Panel p=new Panel();
   cardsPanels[i]=p;
   cardsPanel.add(panelIndexString[i], p);
  }
  // 1+NUM_COLUMNS = 6 columns: a row name, then perception, reference, error, output and enabled.
  cardsPanels[TOP_INDEX       ].setLayout(new GridLayout(0,1+NUM_COLUMNS));
  cardsPanels[SHP_INDEX       ].setLayout(new GridLayout(0,1+NUM_COLUMNS));
  cardsPanels[ELB_INDEX       ].setLayout(new GridLayout(0,1+NUM_COLUMNS));
  cardsPanels[SHY_INDEX       ].setLayout(new GridLayout(0,1+NUM_COLUMNS));
  // Seven columns: a label column plus one per top-level controller or limb.
  cardsPanels[LIN_INDEX]
   .setLayout(new GridLayout(0,1+NUM_UPPLOWER));
  cardsPanels[PER_INDEX]
   .setLayout(new GridLayout(0,1+NUM_UPPLOWER));
  cardsPanels[REF_INDEX]
   .setLayout(new GridLayout(0,1+NUM_UPPLOWER));
  cardsPanels[ERR_INDEX]
   .setLayout(new GridLayout(0,1+NUM_UPPLOWER));
  cardsPanels[OUT_INDEX]
   .setLayout(new GridLayout(0,1+NUM_UPPLOWER));
  // Five columns: a row name plus the four PID settings.
  cardsPanels[TOPPAR_INDEX].setLayout(new GridLayout(0,NUM_PARAMETERS/6+2));
  cardsPanels[PAR_INDEX       ]
   .setLayout(new GridLayout(0,9,2,0)); // 3 columns of 3
  cardsPanels[SWITCH_INDEX].setLayout(new GridLayout(0,3));
  // Rows are fixed at seven, a header plus six limbs, and the column count follows from the number
  // of components.
  cardsPanels[FEET_INDEX]
   .setLayout(new GridLayout(NUM_UPPLOWER+1,0));
  cardsPanels[FEET_PARAM_INDEX       ].setLayout(new GridLayout(0,NUM_PARAMETERS/6+2));
  // Nine columns: a row label then one per walk action.
  cardsPanels[WALK_INDEX].setLayout(new GridLayout(0,3*3));
  // Each reference label and scrollbar become one panel so a single component can move between
  // cards.
  for (int i=0;i<NUM_UPPLOWER;i++) {
      reference2Panel[i]=new Panel();
      reference2Panel[i].setLayout(new GridLayout(1, 0));
      reference2Panel[i].add(reference2Label[i]);
      reference2Panel[i].add(reference2Scroll[i]);
  }
  for (int i=0;i<NUM_UPPLOWER; i++) {
      for (int j=0;j<3;j++) {
      reference1Panel[i][j]=new Panel();
      reference1Panel[i][j].setLayout(new GridLayout(1, 0));
      reference1Panel[i][j].add(reference1Label[i][j]);
      reference1Panel[i][j].add(reference1Scroll[i][j]);
    }
  }

  // This also sets currentCard, which the RestoreControlValues calls in initialiseBug rely on.
  SelectDisplayCard(ANIMATION_DISPLAY);
  SelectControlCard(PAR_INDEX);

  // Printed only when allowDebugMessages is true.
  DebugMessage("Bug size " + theBug.size.xyz[0] + " long, " + theBug.size.xyz[2] + " wide, " + theBug.size.xyz[1] + " tall.\n" +
	       "Moment of inertia = " + theBug.moments.makeString() + "\n\n");
 }
 
 // Generates a Panel with a given component in it.

 Panel Panellise(Component c) {
  // A Panel's default FlowLayout lets the component keep its preferred size instead of stretching
  // to fill a grid cell.
  Panel p=new Panel();
  p.add(c);
  return p;
 }

 // Utility routine: updates a bunch of the GridBagLayout constraints then
  // adds the given component.

 void AddToGrid(Container c,Component cpt,GridBagLayout g, GridBagConstraints gbc,
		int x,int y,int xw,int yw,int xwt,int ywt) {
  // setConstraints stores a copy of the constraints, so callers can reuse one GridBagConstraints
  // object for every component.
  gbc.gridwidth=xw;
  gbc.gridheight=yw;
  gbc.gridx=x;
  gbc.gridy=y;
  gbc.weightx=xwt;
  gbc.weighty=ywt;
  g.setConstraints(cpt,gbc);
  c.add(cpt);
 }

 public boolean DOrunButton(Button b) {
  // Toggles: a live thread is stopped, otherwise a new one is started with 0 as its tick limit.
  if (b.equals(runButton)) {
   // animate/stop button
   if (HaveAnimation())
    StopAnimation();
   else
    StartAnimation(0);
   return true;
  }
  return false;
 }
  
 public boolean DOstepButton(Button b) {
  if (b.equals(stepButton)) {
   // Any running thread is stopped first so this single step is not interleaved with animated
   // steps; the step then runs on the event thread.
   if (HaveAnimation())
    StopAnimation();
   IterateBug();
   return true;
  }
  return false;
 }
 public boolean DOcorrButton(Button b) {
  // StartCorrelations resets the statistics, so a second press discards the measurement in
  // progress.
  if (b.equals(corrButton)) {
    StartCorrelations();
    return true;
  }
  return false;
 }
  
  public void StartCorrelations() {
    // x is the vertical disturbing force, y the height controller's perception and z its output,
    // as IterateBug feeds them.
    messageArea.append("Calculating correlation of vertical force disturbance with vertical position and output of height controller over "+correlationInterval+" seconds.\n");
    correlationStart=Bug.globalTime;
    correlationStop=correlationStart+correlationInterval;

    // Means, squares and moments are updated incrementally
    //  to avoid rounding errors in large sums.
    x_mean=0.0;y_mean=0.0;z_mean=0.0;
    x_delta=0.0;y_delta=0.0;z_delta=0.0;
    x_sq=0.0;y_sq=0.0;z_sq=0.0;
    xy_moment=0.0;xz_moment=0.0;
    numCorrValues=0;
  }

  public void IncrCorrelations(double x,double y,double z) {
    // With n old samples, delta is (x-mean)/(n+1) and the new population variance is
    // n·(old/(n+1)+delta²). For samples 1 then 3: after the first the mean is 1 and variance 0;
    // the second gives delta 1, variance 1·(0/2+1) = 1 and mean 2.
    int num1=numCorrValues+1;
    x_delta=(x-x_mean)/num1;
    y_delta=(y-y_mean)/num1;
    z_delta=(z-z_mean)/num1;
    
    x_sq=numCorrValues*(x_sq/num1+x_delta*x_delta);
    y_sq=numCorrValues*(y_sq/num1+y_delta*y_delta);
    z_sq=numCorrValues*(z_sq/num1+z_delta*z_delta);
    // Covariances follow the same rule with the product of the two deltas.
    xy_moment=numCorrValues*(xy_moment/num1+x_delta*y_delta);
    xz_moment=numCorrValues*(xz_moment/num1+x_delta*z_delta);
                   
    x_mean+=x_delta;
    y_mean+=y_delta;
    z_mean+=z_delta;
    numCorrValues=num1;
  }

  public void StopCorrelations() {
    // With no samples nothing is divided and only the message is printed.
    if (numCorrValues==0) messageArea.append("Correlation not defined, N = 0.\n");
    else {
      // Squaring then rooting yields the absolute variance, so x_rms and y_rms hold variances and
      // xy_rms is √(var x · var y), the Pearson denominator.
      double x_rms=Math.sqrt(x_sq*x_sq);
      double y_rms=Math.sqrt(y_sq*y_sq);
      double xy_rms=Math.sqrt(x_sq*y_sq);
      double xz_rms=Math.sqrt(x_sq*z_sq);

      // Pearson correlations; with a single sample or a constant series the variances and
      // covariance are 0 and the results are NaN.
      double correlationXY=xy_moment/xy_rms;
      double correlationXZ=xz_moment/xz_rms;
      // 10·log10 of var(x)/var(y): for var x 4 and var y 0.04 the ratio is 100, giving 20 dB.
      double rejectionRatio=Math.log(x_rms/y_rms)*10.0/Math.log(10);

      messageArea.append("Correlations:\nDisturbance vs. perception =\n  "+
			 DoubleToString(correlationXY,3)+
			 " = "+
			 DoubleToString(xy_moment,3)+
			 "/sqrt("+
			 DoubleToString(x_sq*y_sq,3)+
			 ").\n");
      messageArea.append("Disturbance. vs. output =\n  "+
			 DoubleToString(correlationXZ,3)+
			 " = "+
			 DoubleToString(xz_moment,3)+
			 "/sqrt("+
			 DoubleToString(x_sq*z_sq,3)+
			 ").\n");
      messageArea.append("Rejection ratio =\n  "+
			 DoubleToString(rejectionRatio,3)+
			 " dB\n");
      messageArea.append("N = "+numCorrValues+"\n");
    }
    // Marks the measurement finished so IterateBug stops sampling.
    correlationStop=0.0;
  }
  
 public boolean DOinitGeomButton(Button b) {
  if (b.equals(initGeomButton)) {
   // Order: stop the thread, rebuild the Bug's state, resync the interface, wipe the oscilloscope
   // trace, then repaint.
   StopAnimation();
   theBug.initBug();
   initialiseBug();
   oscilloscopeCanvas.clear();
   RepaintDisplay();
   return true;
  }
  
  return false;
 }

 public boolean DOinitViewButton(Button b) {
  if (b.equals(initViewButton)) {
   // Setting scroll values this way fires no adjustment events, so ChangeView is called directly.
   headingScroll.setValue(INITHEADING);
   pitchScroll.setValue(INITPITCH);
   zoomScroll.setValue(INITZOOM);
   ChangeView();
   return true;
  }
  return false;
 }

 public boolean DOclearMessagesButton(Button b) {
  if (b.equals(clearMessagesButton)) {
    // Replacing the full length empties the area, startup text included.
    messageArea.replaceRange("",0,messageArea.getText().length());
    return true;
  }
  return false;
 }

 public boolean DOwalkButton(Button q) {
  for (int i=0;i<3;i++)
   for (int j=0;j<Bug.NUM_WALK_ACTIONS;j++)
    if(q.equals(walkButton[i][j])) {
     // Moves leg pair i with action j, then refreshes the display if no thread is running.
     theBug.WalkLegPair(i,j);
     Tickle();
     return true;
  }
  return false;
 }

 public boolean DOwalkProgramButton(Button b) {
  for (int i=0;i<NUM_WALK_PROGRAMS;i++)
  if(b.equals(walkProgramButton[i])) {
   walkProgram=i;
   // A step is due at once, so the first step happens on the next IterateBug; Stop keeps
   // nextStepTime but IterateBug then skips walking.
   if (walkProgram!=STOP_WALKING) nextStepTime=Bug.globalTime;
   return true;
  }
  return false;
 }

 public boolean DOheadingPitchScroll(Scrollbar q) {
  // All three view scrollbars rebuild the projection the same way.
  if(q.equals(headingScroll) || q.equals(pitchScroll) ||
     q.equals(zoomScroll)) {
   ChangeView();
   return true;
  }
  return false;
 }

 public boolean DOenableUpperCheckbox(Checkbox b) {
  if (b.equals(enableUpperCheckbox)) {
   // All six top-level controllers and their boxes follow the master box; control is then
   // recomputed and readings refreshed without touching scrollbars.
   boolean enable = enableUpperCheckbox.getState();
   Controller[] cs = theBug.bodyController;
   for (int i=0; i<NUM_UPPLOWER; i++) {
     cs[i].enable(enable);
     enabled2Checkbox[i].setState(enable);
   }
   theBug.UpdateControl();
   RestoreControlValues(false);
   // Only the animation canvas is repainted, and only if it is the display shown.
   RepaintDisplay(ANIMATION_DISPLAY);
   return true;
  }
  return false;
 }

 public boolean DOenableLowerCheckbox(Checkbox b) {
  if (b.equals(enableLowerCheckbox)) {
   // Same as the upper box, over the eighteen joint controllers.
   boolean enable = enableLowerCheckbox.getState();
   Controller[] cs;
   for (int i=0; i<NUM_UPPLOWER; i++) {
     cs = theBug.armJointVelController[i];
     for (int j=0;j<3;j++) {
       cs[j].enable(enable);
       enabled1Checkbox[i][j].setState(enable);
     }
   }
   theBug.UpdateControl();
   RestoreControlValues(false);
   RepaintDisplay(ANIMATION_DISPLAY);
   return true;
  }
  return false;
 }


 // Running and threading
 // ---------------------
 
 public static boolean HaveAnimation() {
  // A thread that has ended on its own counts as no animation even though the field still holds
  // it.
  return animation != null && animation.isAlive();
 }
 
 // suspend animation if running; returns whether it was
 public boolean SuspendAnimation() {
  // Returns whether a live thread was suspended, for the caller to pass to ResumeAnimation;
  // checkAccess throws SecurityException when the current thread may not modify it.
  boolean wasAnimating = HaveAnimation();
  if(wasAnimating) {
    animation.checkAccess();
    animation.suspend();
  }
  return wasAnimating;
 }
 
 public void ResumeAnimation(boolean wasAnimating) {
  // Checked again because the handler may have stopped or replaced the thread in between.
  if(wasAnimating && HaveAnimation()) {
    animation.checkAccess();
    animation.resume();
  }
 }

 // begin animation
 public void StartAnimation(int maxTicks) {	
  // Counting restarts so AnimationInterval redraws are measured from this start.
  TicksSinceDrawn=0;
  allowAnimation = true;
  runButton.setLabel("Stop");
  animation = new AnimationThread(this,maxTicks);
  animation.setPriority(Thread.NORM_PRIORITY - 2);
  animation.start();
 }
 
 // stop running animation if any running
 public boolean StopAnimation() {
  // Returns allowAnimation's previous value, true only if StartAnimation ran since the last stop.
  boolean wasAnimating = allowAnimation;
  allowAnimation = false;
  if(animation != null && animation.isAlive()) {
   animation.checkAccess();
    animation.stop();
    RepaintDisplay();
  }
  // Cleared even when no thread was alive, so HaveAnimation is false afterwards.
  animation = null;
  runButton.setLabel("Run");
  // Refreshes readings but not scrollbars, so the user's settings stay where they are.
  RestoreControlValues(false);
  return wasAnimating;
 }

 // initialise timing measurements
 public void InitFrameRate() {
  // Every slot is filled with the current time so the first rates are measured from startup.
  lastTimeIndex = 0;
  double curTime = System.currentTimeMillis();
  for(int i = 0;i < NUMTIMES;++i)
   lastTimes[i] = curTime;
 }
 
 // update frame rate measurement
 
 public void UpdateFrameRate() {
  long newTime = System.currentTimeMillis();
  // The slot about to be overwritten holds the time NUMTIMES frames ago, so the rate is
  // NUMTIMES·1000 over elapsed milliseconds: ten frames in 500 ms give 20 per second. If the clock
  // has not advanced, the slot is kept and no rate is taken.
  double lastTime = lastTimes[lastTimeIndex];
  if(newTime > lastTime) {
   double frameRate = (NUMTIMES*1000.0)/(newTime - lastTime);
    lastTimes[lastTimeIndex] = newTime;
    lastTimeIndex = (lastTimeIndex+1)%NUMTIMES;
  }	
 }

 // Size of the poke disturbance at time t: a sine wave of period
 //  pokePeriod, flattened towards a square wave by pokePointiness.
 double DisturbanceSize(double t) {
   // A zero period, reachable because its range starts at 0, turns the wave off.
   if (pokePeriod==0) return 0;
   // The fractional part of t/period times 2π: with period 15, t = 3.75 is a quarter cycle, phase
   // π/2, sine 1.
   double phase = ((t/pokePeriod)-(int)(t/pokePeriod))*Math.PI*2.0;

   double x = Math.sin(phase);
   
   if (x==0) return 0;
   
   // |sin| raised to 1-pointiness: 0 keeps the sine, 1 gives ±1 everywhere except the zeros, a
   // square wave; at 0.5 a value of 0.25 becomes 0.5.
   double r = Math.pow(Math.abs(x),1.0-pokePointiness);
   
   // The sign is restored after the power, which was taken on a non-negative base.
   return (x>0)?r:-r;
 }
 
 public void IterateBug() {
  // Increment the disturbance
  if (Bug.globalTime < pokeStopTime) {
    // pokeTime advances only while the poke lasts, so each poke's wave starts at phase 0.
    pokeTime += delta_t;
    double disturbSize = DisturbanceSize(pokeTime);
    // Only the chosen component is written; components set by an earlier poke keep their values
    // until the poke ends and both vectors are replaced.
    if (doPokeForce)
      Bug.constDisturbingForce.xyz[pokeComponent] = pokeForce*disturbSize;
    else
      Bug.constDisturbingTorque.xyz[pokeComponent] = pokeTorque*disturbSize;
  }

  // Move the bug.
  theBug.MoveBug(delta_t);

  // Keep the bug near the origin and below the maximum height.
  double x = theBug.translation.xyz[0];
  double z = theBug.translation.xyz[2];
  double dist = x*x + z*z;
  // This is the squared horizontal distance, so the tether's length is the radius. Beyond it the
  // bug is put back over the origin with zero horizontal velocity; its height is kept.
  if(dist > TETHERLENGTH*TETHERLENGTH) {
    theBug.translation.xyz[0] = 0;
    theBug.translation.xyz[2] = 0;
    theBug.velocity.xyz[0] = 0;
    theBug.velocity.xyz[2] = 0;
  }
  // Height is capped at MAXHEIGHT, and the vertical velocity is zeroed along with it.
  if (theBug.translation.xyz[1] > MAXHEIGHT) {
      theBug.translation.xyz[1]=MAXHEIGHT;theBug.velocity.xyz[1]=0.0;
  }

  // Switch off the disturbance when the poke time is over.
  if (pokeStopTime>0.0 && Bug.globalTime>=pokeStopTime) {
    // Both vectors are replaced by new Coord3 objects, ending force and torque pokes alike;
    // resetting pokeStopTime to 0 stops this branch from repeating.
    Bug.constDisturbingForce = new Coord3();
    Bug.constDisturbingTorque = new Coord3();
    pokeStopTime=0.0;
    messageArea.append("Poke force and torque = 0\n");
  }

  // Accumulate correlations over an interval, then display them.
  if (correlationStop>0.0) IncrCorrelations(Bug.totalDisturbingForce.xyz[1],
					    theBug.bodyController[Bug.HEIGHT_DF].perception,
					    theBug.bodyController[Bug.HEIGHT_DF].output);
  // Sampling happens before this test, so the sample taken at the stop time is included.
  if (correlationStop>0.0 && Bug.globalTime>=correlationStop) {
    StopCorrelations();
  }

  // Leg actions 4..7 are the step and turn actions of the walk buttons.
  if (walkProgram!=STOP_WALKING &&
      Bug.globalTime>=nextStepTime) {
    int legAction=Bug.NO_ACTION;
    // Each program other than STOP_WALKING selects one leg action for the next pair.
    if (walkProgram==WALK_FORWARDS) legAction=Bug.FWD_STEP_LEG;
      else if (walkProgram==WALK_BACKWARDS) legAction=Bug.BACK_STEP_LEG;
      else if (walkProgram==TURN_RIGHT) legAction=Bug.ROTATE_RIGHT;
      else if (walkProgram==TURN_LEFT) legAction=Bug.ROTATE_LEFT;
    // The next step is stepInterval seconds later, so with 0.3 s and delta_t 0.02 a step comes
    // every 15 iterations.
    nextStepTime=Bug.globalTime+stepInterval;
    theBug.WalkLegPair(lastWalkedLeg,legAction);
    // Forwards and both turns cycle pairs 0, 1, 2; backwards adds 2 mod 3 and cycles 0, 2, 1.
    lastWalkedLeg=(lastWalkedLeg+((walkProgram==WALK_BACKWARDS)?2:1))%3;
  }

  // Time and total error labels update on every step, whatever the redraw interval.
  timeLabel.setText("Time "+DoubleToString(theBug.globalTime,3));
  totalError=theBug.totalError();
  errorLabel.setText("Tot. err. "+DoubleToString(totalError,2));
  
  // update control values
  RestoreControlValues(false);
  
  UpdateFrameRate();

  TicksSinceDrawn++;
  // The oscilloscope receives data on every step even when another display is shown or drawing is
  // skipped.
  oscilloscopeNewData();
    
  // Interval 0 draws every step; 5 draws on ticks 5, 10, 15 and so on. Only the animation canvas
  // is drawn here, at once through update with a fresh Graphics that is disposed afterwards.
  if(AnimationInterval==0||TicksSinceDrawn%AnimationInterval==0) {
   switch (DisplayMode) {
    case ANIMATION_DISPLAY:
    Graphics g=bugCanvas.getGraphics();
    bugCanvas.update(g);
    g.dispose();
     break;
    default:
     break;
   }
  }
 }
 
 // Passes the current values to the oscilloscope.

 public void oscilloscopeNewData() {
  // Advances the trace, then supplies six channels: height perception, height output, height
  // error, vertical disturbing force, total error and a zero line.
  oscilloscopeCanvas.stepTime();
  oscilloscopeCanvas.acceptPoint(0,theBug.bodyController[Bug.HEIGHT_DF].perception);
  oscilloscopeCanvas.acceptPoint(1,theBug.bodyController[Bug.HEIGHT_DF].output);
  oscilloscopeCanvas.acceptPoint(2,theBug.bodyController[Bug.HEIGHT_DF].error());
  oscilloscopeCanvas.acceptPoint(3,Bug.totalDisturbingForce.xyz[1]);
  oscilloscopeCanvas.acceptPoint(4,totalError);
  oscilloscopeCanvas.acceptPoint(5,0.0);
 }

 /**
  * Lets callers repaint a display only when it is the one showing.
  */
 public void RepaintDisplay(int onlyMode) {
  if (onlyMode==DisplayMode)
   RepaintDisplay();
 }
 
 public void RepaintDisplay() {
  switch (DisplayMode) {
   case ANIMATION_DISPLAY:
   bugCanvas.repaint();
    break;
   case OSCILLOSCOPE_DISPLAY:
    oscilloscopeCanvas.repaint();
       break;
   default:
    break;
  }
 }
 
 // Recomputes the projection from the heading, pitch and zoom scrollbars.
 public void ChangeView() {
  // The pitch scroll value is negated, and the clamp to ±89.999 keeps the position off the
  // vertical axis, where the heading would no longer affect it.
  int scrollPitch = -pitchScroll.getValue();
  double rawPitch =
   (scrollPitch > 89.999)? 89.999 : ((scrollPitch < -89.999)? -89.999 : scrollPitch);
  // Heading is 360 minus the scroll value, in radians; the initial 45 gives 315 degrees.
  double heading = (360-headingScroll.getValue())*Math.PI/180.0;
  double pitch = rawPitch *Math.PI/180.0;

  // Zoom is interpolated between 60 and 1500; the initial 16 gives 290.4.
  double effectiveViewDistance = minViewDistance +
   (maxViewDistance-minViewDistance)*
    zoomScroll.getValue()/100.0;
  
  double cosHeading = Math.cos(heading), sinHeading = Math.sin(heading);
  double cosPitch = Math.cos(pitch), sinPitch = Math.sin(pitch);
  // Spherical position: horizontal parts scaled by cos pitch, height by sin pitch. For heading
  // 315° and pitch 35° the unit vector is about (0.58, 0.57, 0.58), near the diagonal.
  Coord3 viewPos =
    new Coord3(cosHeading*cosPitch, sinPitch,
	       -sinHeading*cosPitch).scaleCoord3(effectiveViewDistance);
    
  // The scale shrinks as the position moves away: 600/290.4 is about 2.07 and 600/1500 is 0.4.
  double projectionScale =
    600.0/effectiveViewDistance;
  projection.initialise(viewPos,projectionScale);
  
  RepaintDisplay(ANIMATION_DISPLAY);
 }

 // Selects the animation, oscilloscope or empty display.
 
 public void SelectDisplayCard(int what) {
  // The mode is stored before the card is shown, so later repaints target the new display.
  DisplayMode=what;

  displayPanelLayout.show(displayPanel,displayIndexString[what]);
 }

 // Shows a control card, building it first if it is not valid.

 public void SelectControlCard(int what) {
   // The blank card stays up while the target card is refilled.
   cardsPanelLayout.show(cardsPanel,panelIndexString[BLANK_INDEX]);
   
   // A valid card only needs fresh values; an invalid one is rebuilt, which also restores its
   // values.
   if (ValidPanel(what)) RestoreControlValues(what,true);
    else ReconstructCard(what);
   
   // One character per card 0..13: its index as a hex digit when built, '-' otherwise; after the
   // first selection of PARAMETERS it reads ----------A---. WALK is not listed.
   messageArea.append("Valid panels: "+
		      (ValidPanel(0) ? "0" : "-")+
		      (ValidPanel(1) ? "1" : "-")+
		      (ValidPanel(2) ? "2" : "-")+
		      (ValidPanel(3) ? "3" : "-")+
		      (ValidPanel(4) ? "4" : "-")+
		      (ValidPanel(5) ? "5" : "-")+
		      (ValidPanel(6) ? "6" : "-")+
		      (ValidPanel(7) ? "7" : "-")+
		      (ValidPanel(8) ? "8" : "-")+
		      (ValidPanel(9) ? "9" : "-")+
		      (ValidPanel(10) ? "A" : "-")+
		      (ValidPanel(11) ? "B" : "-")+
		      (ValidPanel(12) ? "C" : "-")+
		      (ValidPanel(13) ? "D" : "-")+
		      
		      "\n"
		     );
    
   // currentCard is set after the card is shown, and every later RestoreControlValues(boolean)
   // call refreshes that card.
   cardsPanelLayout.show(cardsPanel, panelIndexString[what]);
   currentCard=what;
 }

 // Helpers for the user-selectable displays.
 
  public boolean DOdisplaySelectorGroup(Checkbox q) {
  // Each helper in this section returns true only when the checkbox is one of its own.
  for (int i=0;i<NUM_DISPLAYS;i++)
   if (q.equals(displaySelectorBoxes[i])) {
    SelectDisplayCard(i);
    return true;
  }
  return false;
 }
 
 public boolean DOcardSelectorGroup(Checkbox q) {
  for (int i=0;i<NUM_CARDS;i++)
   if (q.equals(cardSelectorBoxes[i])) {
    SelectControlCard(i);
    return true;
  }
  return false;
 }

 // -- Actions code
 // ---------------
 public boolean DOpokeButtons(Button b) {
  for (int t=0;t< NUM_POKE_BUTTONS; t++) {
   if (b.equals(pokeButtons[t])) {
   // Choose which force or torque component is poked.
   switch (t) {
   // Forces use component 1 for height, 0 for forwards and 2 for right, the same indices as the
   // translation; torques use 1 for heading, 2 for pitch and 0 for roll.
   case HT_BUTTON:
    doPokeForce=true;pokeComponent=1;
    break;
   case FWD_BUTTON:
    doPokeForce=true;pokeComponent=0;
    break;
   case RT_BUTTON:
    doPokeForce=true;pokeComponent=2;
    break;
   case HDG_BUTTON:
    doPokeForce=false;pokeComponent=1;
    break;
   case PCH_BUTTON:
    doPokeForce=false;pokeComponent=2;
    break;
   case RL_BUTTON:
    doPokeForce=false;pokeComponent=0;
    break;
   }

   // The poke lasts pokeInterval seconds from now and its wave restarts at phase 0; pressing again
   // during a poke restarts it.
   pokeStopTime=Bug.globalTime+pokeInterval;
   pokeTime=0.0;
   
   messageArea.append((doPokeForce?"Poke force(":"Poke torque(")+ pokeComponent+") = "+
		      (doPokeForce?pokeForce:pokeTorque)+", pointiness = "+
		      pokePointiness+"\n");
   return true;
   }
  }
  return false;
 }

 public boolean DoforceCheckbox(Checkbox b) {
  if (b.equals(forceCheckbox)) {
   // Only the flag changes here; nothing is repainted.
   showForces = forceCheckbox.getState();
   return true;
  }
  return false;
 }

 public boolean DOcontrolEnable(Checkbox b) {
  // Each top-level box toggles the controller with the same index; Tickle refreshes the view if
  // nothing is animating.
  if (b.equals(enabled2Checkbox[0])) {
   theBug.bodyController[0].enable(enabled2Checkbox[0].getState());
   Tickle();
   return true;
  } else if (b.equals(enabled2Checkbox[1])) {
    theBug.bodyController[1].enable(enabled2Checkbox[1].getState());
    Tickle();
    return true;
  } else if (b.equals(enabled2Checkbox[2])) {
    theBug.bodyController[2].enable(enabled2Checkbox[2].getState());
    Tickle();
    return true;
  } else if (b.equals(enabled2Checkbox[3])) {
    theBug.bodyController[3].enable(enabled2Checkbox[3].getState());
    Tickle();
    return true;
  } else if (b.equals(enabled2Checkbox[4])) {
    theBug.bodyController[4].enable(enabled2Checkbox[4].getState());
    Tickle();
    return true;
  } else if (b.equals(enabled2Checkbox[5])) {
    theBug.bodyController[5].enable(enabled2Checkbox[5].getState());
    Tickle();
    return true;
  }

  else {
    // Joint boxes, then alive switches, grounded switches and foot boxes are searched in turn, and
    // the first match handles the event.
    for(int i=0;i<NUM_UPPLOWER;i++) {
      for(int j=0;j<3;j++) {
	if (b.equals(enabled1Checkbox[i][j])) {
	  theBug.armJointVelController[i][j].enable
	    (enabled1Checkbox[i][j].getState());
	  Tickle();
	  return true;
	}
      }
    }
    for(int i=0;i<NUM_UPPLOWER;i++) {
     if (b.equals(armAliveCheckbox[i])) {
      theBug.arms[i].alive=armAliveCheckbox[i].getState();
      Tickle();
      return true;
     }
    }

    for(int i=0;i<NUM_UPPLOWER;i++) {
     if (b.equals(armGroundedCheckbox[i])) {
      // Ticking grounded asks the Bug to make foot contact for arm i; clearing it makes the arm
      // lose contact.
      if (armGroundedCheckbox[i].getState())
       theBug.MakeFootContact(i);
      else
       theBug.arms[i].LoseContact();
      Tickle();
      return true;
     }
    }

    for(int i=0;i<NUM_UPPLOWER;i++) {
     for(int j=0;j<Bug.NUM_FEET_DF;j++) {
      if (b.equals(footEnabledCheckbox[i][j])) {
       boolean enabled=footEnabledCheckbox[i][j].getState();
       theBug.footController[i][j].enable(enabled);
       Tickle();
       return true;
      }
     }
    }
  }
  return false;
 }

 // -- Control panel updating code
 // ------------------------------

  // Puts brackets around values of disabled controllers.
 
  public static String BracketString(boolean r, String s) {
   // Disabled controllers show in parentheses: 1.25 becomes (1.25).
   return ((r)?s:"("+s+")");
 }
  
  // Updates control and display when not animating.
  public void Tickle() {
    // While a thread runs, IterateBug already refreshes everything each step, so only the stopped
    // state needs this.
    if (!HaveAnimation()) {
      theBug.UpdateControl();
      RestoreControlValues(false);
      RepaintDisplay(ANIMATION_DISPLAY);
    }
  }
  
 // Updates the groundContact checkboxes from the arms.
  public void UpdateArmCheckboxes() {
   // Only the grounded boxes are refreshed; alive boxes are left as they are.
   for (int i=0;i<NUM_UPPLOWER;i++) {
    armGroundedCheckbox[i].setState(theBug.arms[i].groundContact);
   }
  }

 public boolean DOcontrolScroll(Scrollbar q) {
  double r;
  
  // Search order is top-level references, joint references, top-level PID settings, foot PID
  // settings, then general parameters; the first owner handles the value.
  for(int i= 0; i<NUM_UPPLOWER; i++) {
    if (q.equals(reference2Scroll[i])) {
      r=
	JRKUtils.ScaleIntToDouble(reference2Scroll[i].getValue(),
			  reference2imax[i],reference2dmin[i],reference2dmax[i]);
        Controller c = theBug.bodyController[i];
        c.acceptReference(r);
	// The label is bracketed when the controller is disabled, but the reference is accepted either
	// way.
	reference2Label[i].setText(BracketString(c.enabled,DoubleToString(r,2)));
	Tickle();
	return true;
    }
  }
  for(int i= 0; i<NUM_UPPLOWER; i++) {
    for(int j= 0; j<3; j++) {
    if (q.equals(reference1Scroll[i][j])) {
      r=
	JRKUtils.ScaleIntToDouble(reference1Scroll[i][j].getValue(),
			  reference1imax[i][j],reference1dmin[i][j],reference1dmax[i][j]);
        Controller c = theBug.armJointVelController[i][j];
	c.acceptReference(r);
	reference1Label[i][j].setText(BracketString(c.enabled,DoubleToString(r,2)));
	Tickle();
	return true;
    }
    }
  }
  int ivalue;
  for (int i=0;i<NUM_UPPLOWER;i++) {
   for (int j=0;j<NUM_PARAMETERS/6+1;j++) {
    if(q.equals(controlParamScroll[i][j])) {
     r=
      JRKUtils.ScaleIntToDouble(controlParamScroll[i][j].getValue(),
			controlParamimax[j],controlParamdmin[j],controlParamdmax[j]);
     // Top-level controllers are cast to PIDController to reach controlParams, where j is the PID
     // setting 0..3.
     Controller c=theBug.bodyController[i];
     ((PIDController)c).controlParams[j]=r;
     controlParamLabel[i][j].setText(BracketString(c.enabled,DoubleToString(r,2)));
     Tickle();
     return true;
    }
   }
  }

  for (int i=0;i<Bug.NUM_FEET_DF; i++) {
   Scrollbar[] fCPSs=footControlParamScroll[i];
   for (int j=0;j<4;j++) {
    Scrollbar fCPS=fCPSs[j];
    if(q.equals(fCPS)) {
     r=
      JRKUtils.ScaleIntToDouble(fCPS.getValue(),
		      footControlParamimax[j],footControlParamdmin[j],
			footControlParamdmax[j]);
     footControlParamLabel[i][j].setText(DoubleToString(r,2));

     // The value goes to foot controller degree i of all six limbs, so the feet share one set of
     // settings.
     for (int k=0;k<NUM_UPPLOWER; k++) {
      ((PIDController)theBug.footController[k][i]).controlParams[j]=r;
     }
     Tickle();
     return true;
    }
   }
  }
   
  for (int i=0;i<NUM_PARAMETERS;i++) {
   if (q.equals(parameterScroll[i])) {
    ivalue=parameterScroll[i].getValue();
    r=
     JRKUtils.ScaleIntToDouble(ivalue,
			      parameterimax[i],parameterdmin[i],parameterdmax[i]);
    // The animation interval is shown and used as the raw scrollbar value, not the scaled one.
    parameterLabel[i].setText((i==ANIMATION_PARAM)?String.valueOf(ivalue):DoubleToString(r,3));
    switch(i) {
     case PROP_PARAM:
     case DIFF_PARAM:
     case INT_PARAM:
     case LEAK_PARAM:
      // The four PID parameters set controlParams[i] on all eighteen joint controllers at once.
      for (int j=0; j<NUM_UPPLOWER; j++) {
        Controller[] cs = theBug.armJointVelController[j];
        for(int k=0; k<3; k++)
           ((PIDController)cs[k]).controlParams[i]=r;
      }
      break;
     case MASS_PARAM:
      theBug.mass=r;break;
     case DIST_PARAM:
       Bug.disturbForceScale = r;break;
     case ANGDIST_PARAM:
       Bug.disturbTorqueScale = r;break;
     case DISTLEAK_PARAM:
       Bug.disturbLeakage = r;break;
     case ANIMATION_PARAM:
      AnimationInterval=ivalue;break;
     case CORR_PARAM:
      correlationInterval=r;break;
     case HEIGHT_PARAM:
     case FORWARDS_PARAM:
     case RIGHT_PARAM:
     case HEADING_PARAM:
     case PITCH_PARAM:
     case ROLL_PARAM:
      // HEIGHT_PARAM is 10, so the six output parameters fill fakeOutputs[0..5].
      Bug.fakeOutputs[i-HEIGHT_PARAM]=r;break;
     case POKE_FORCE_PARAM:
      pokeForce=r;break;
     case POKE_TORQUE_PARAM:
      pokeTorque=r;break;
     case POKE_PERIOD_PARAM:
      pokePeriod=r;break;
     case POKE_INT_PARAM:
       pokeInterval=r;break;
     case POKE_POINT_PARAM:
      pokePointiness=r;break;
     case STEP_TIME_PARAM:
      stepInterval=r;break;
    }
    Tickle();
    return true;
   }
  }
  return false;
 }

 // Fills in the contents of a card.  Cards are built the first time
  // they are selected, and rebuilt after being invalidated by a
  // connected card taking over their shared components.
 public void ReconstructCard(int currentIndex) {
  Panel p=cardsPanels[currentIndex];

  // Connected cards lose validity before this card claims the shared components, and every card
  // not marked valid, including those just invalidated, is then emptied.
  validPanels&=~PANEL_CONNECTIONS[currentIndex];
  validPanels|=(1<<currentIndex);
  
  // Emptying this card first lets its components be added again in order.
  p.removeAll();
  for (int i=0;i<NUM_CARDS;i++)
   if (!ValidPanel(i)) cardsPanels[i].removeAll();
   
  switch (currentIndex) {
  case TOP_INDEX:
   {
   // Header row: the card title, four centred column names and a left-aligned Enabled heading, six
   // cells for the six-column grid.
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   for (int j=0; j<NUM_COLUMNS-1; j++)
    p.add(new Label(cardColumnNames[j],Label.CENTER));
   p.add(new Label(cardColumnNames[NUM_COLUMNS-1],Label.LEFT));

   for (int i=0; i<NUM_UPPLOWER; i++) {
    p.add(new Label(upperNames[i],Label.CENTER));
    p.add(perception2Label[i]);
    p.add(reference2Panel[i]);
    p.add(error2Label[i]);
    p.add(output2Label[i]);
    p.add(enabled2Checkbox[i]);
   }
   }
   break;
  case SHP_INDEX:
  case ELB_INDEX:
  case SHY_INDEX:
   {
   // Cards 1..3 map to joints 0..2.
   int j=currentIndex-1;
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   for (int i=0; i<NUM_COLUMNS-1; i++)
    p.add(new Label(cardColumnNames[i],Label.CENTER));
   p.add(new Label(cardColumnNames[NUM_COLUMNS-1],Label.LEFT));
   for (int i=0; i<NUM_UPPLOWER; i++) {
    p.add(new Label(lowerNames[i],Label.CENTER));
    p.add(perception1Label[i][j]);
    p.add(reference1Panel[i][j]);
      p.add(error1Label[i][j]);
      p.add(output1Label[i][j]);
      p.add(enabled1Checkbox[i][j]);
   }
   }
   break;
  case LIN_INDEX:
   {
   // Title then the six top-level names across, with one row per limb below.
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   for (int i=0; i<NUM_UPPLOWER; i++)
    p.add(new Label(upperNames[i],Label.CENTER));
   for (int i=0; i<NUM_UPPLOWER; i++) {
    p.add(new Label(lowerNames[i],Label.CENTER));
    for (int j=0;j<NUM_UPPLOWER;j++)
     p.add(linkageLabel[i][j]);
   }
   }
   break;
  case PER_INDEX:
  case REF_INDEX:
  case ERR_INDEX:
  case OUT_INDEX:
   {
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   for (int i=0; i<NUM_UPPLOWER; i++)
    p.add(new Label(upperNames[i],Label.CENTER));
   // A blank cell starts the value row so it lines up under the names; NUM_UPPLOWDIFF is 0, so the
   // following loop adds nothing.
   p.add(new Label(""));
   for (int i=0; i<NUM_UPPLOWER; i++)
    switch (currentIndex) {
     case PER_INDEX:
    p.add(perception2Label[i]);
    break;
    case REF_INDEX:
     p.add(reference2Panel[i]);
     break;
    case ERR_INDEX:
    p.add(error2Label[i]);
    break;
    case OUT_INDEX:
    p.add(output2Label[i]);
    break;
   }
   
   for (int i=0; i<NUM_UPPLOWDIFF; i++)
    p.add(new Label(""));
   p.add(new Label(""));
   for (int i=0; i<NUM_UPPLOWER; i++)
    p.add(new Label(lowerNames[i],Label.CENTER));
   // One row per joint with the six limbs across, seven cells each.
   for (int j=0;j<3;j++) {	// 3 joints for each limb
    p.add(new Label(jointNames[j],Label.CENTER));
    for (int i=0; i<NUM_UPPLOWER; i++)
    switch (currentIndex) {
     case PER_INDEX:
      p.add(perception1Label[i][j]);
      break;
    case REF_INDEX:
      p.add(reference1Panel[i][j]);
      break;
    case ERR_INDEX:
    p.add(error1Label[i][j]);
    break;
    case OUT_INDEX:
    p.add(output1Label[i][j]);
    break;
   }
  }
   }
   break;

  case TOPPAR_INDEX:
   {
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   // Header: the title and the four setting names, five cells for the five-column grid.
   for (int j=0;j<NUM_PARAMETERS/6+1;j++)
    p.add(new Label(controlParamNames[j],Label.CENTER));

   for (int i=0; i<NUM_UPPLOWER; i++) {
    p.add(new Label(upperNames[i],Label.CENTER));
    for (int j=0;j<NUM_PARAMETERS/6+1;j++) {
      // Each setting's label and scrollbar share a panel, the label in column 1 with no horizontal
      // weight and the scrollbar in column 2 taking the extra width.
      Panel p1 = new Panel();
      upperParamPanel[i][j] = p1;
      GridBagLayout gridBag=new GridBagLayout();
      GridBagConstraints c=new GridBagConstraints();
      c.fill=GridBagConstraints.BOTH;
      p1.setLayout(gridBag);
      AddToGrid(p1, controlParamLabel[i][j],gridBag,c, 1,1,1,1, 0,1);
      AddToGrid(p1, controlParamScroll[i][j],gridBag,c, 2,1,1,1, 1,1);
    
	p.add(p1);
      }
    }
     }
     break;
   
    case PAR_INDEX:
     {
     // 22 triples of name, value and scrollbar fill the nine-column grid three parameters per row,
     // and the show-forces box follows the last triple.
     for (int i=0;i<NUM_PARAMETERS;i++) {
      p.add(parameterName[i]);
      p.add(parameterLabel[i]);
      p.add(parameterScroll[i]);
     }
        
     p.add(forceCheckbox);
     }
      break;
  case SWITCH_INDEX:
   {
   p.add(new Label(panelNames[currentIndex],Label.LEFT));
   p.add(new Label("Alive",Label.LEFT));
   p.add(new Label("Grounded",Label.LEFT));
   for (int i=0; i<NUM_UPPLOWER; i++) {
    p.add(new Label(lowerNames[i],Label.LEFT));
    p.add(armAliveCheckbox[i]);
    p.add(armGroundedCheckbox[i]);
   }
   }
   break;
  case FEET_INDEX:
   {
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   // Header: the title then perception, output and enabled headings for each of the two degrees of
   // freedom, seven cells in all.
   for (int i=0;i<Bug.NUM_FEET_DF;i++) {
    p.add(new Label((i==0)?"Trans. perc.":"Longit. perc.",Label.CENTER));
    p.add(new Label((i==0)?"Trans. output":"Longit. output",Label.CENTER));
     p.add(new Label("Enabled",Label.LEFT));
   }
    for (int i=0; i<NUM_UPPLOWER; i++) {
     p.add(new Label(lowerNames[i],Label.CENTER));
     for (int j=0; j<Bug.NUM_FEET_DF; j++) {
      // Adding a component already in this panel moves it to the end, so each loop of six leaves a
      // single label or checkbox, and each limb row has seven cells.
      for (int k=0; k<NUM_UPPLOWER; k++)
       p.add(footPerceptionLabel[i][j]);
      for (int k=0; k<NUM_UPPLOWER; k++)
       p.add(footOutputLabel[i][j]);
      for (int k=0; k<NUM_UPPLOWER; k++)
       p.add(footEnabledCheckbox[i][j]);
     }
    }
   }
   break;
  case FEET_PARAM_INDEX:
   {
   p.add(new Label(panelNames[currentIndex],Label.CENTER));
   for (int j=0;j<4;j++)
    p.add(new Label(controlParamNames[j],Label.CENTER));
    
   // One row per foot degree of freedom, each cell a label-and-scrollbar panel.
   for (int i=0; i<Bug.NUM_FEET_DF; i++) {
    p.add(new Label(dfNames[i],Label.CENTER));
    for (int j=0;j<4;j++) {
   Panel p1 = new Panel();
   footParamPanel[i][j] = p1;
   GridBagLayout gridBag=new GridBagLayout();
      GridBagConstraints c=new GridBagConstraints();
      c.fill=GridBagConstraints.BOTH;
   p1.setLayout(gridBag);
   AddToGrid(p1,footControlParamLabel[i][j],gridBag,c,1, 1,1,1, 0,1);
   AddToGrid(p1,footControlParamScroll[i][j],gridBag,c,2, 1,1,1, 1,1);
   
   p.add(p1);
  }
    }
   }
   break;
  case WALK_INDEX:
  {
   p.add(new Label(panelNames[currentIndex],Label.CENTER));

   // Three leg pairs, labelled Front, blank and Rear.
   int halfArms=NUM_UPPLOWER/2;
   
   for (int i=0;i<Bug.NUM_WALK_ACTIONS;i++)
    p.add(new Label(walkActionNames[i],Label.CENTER));
   for (int i=0; i<halfArms; i++) {
    p.add(new Label((i==0)?"Front":(i==halfArms-1)?"Rear":" ",Label.CENTER));
    for (int j=0; j<Bug.NUM_WALK_ACTIONS; j++) {
     p.add(walkButton[i][j]);
    }
   }
   // The five program buttons follow the action rows.
   for (int i=0;i<NUM_WALK_PROGRAMS;i++)
    p.add(walkProgramButton[i]);
  }
  break;

   default:
    break;
  }
  
  // Fills the new card's widgets, scrollbars included, from the current state.
  RestoreControlValues(currentIndex,true);
 }

 public boolean ValidPanel(int current) {
  // Tests bit current of validPanels; with only 1024 set, only card 10 is valid.
  return (((validPanels>>current)&1)!=0);
 }

 public void RestoreControlValues(boolean includeUserSettable) {
  // Applies to the shown card only; hidden cards are refreshed when next selected.
  RestoreControlValues(currentCard,includeUserSettable);
 }

 // Refreshes the values shown on a card; user-settable values
 //  (references and parameters) only if includeUserSettable.
 public void RestoreControlValues(int currentIndex,boolean includeUserSettable) {
  switch (currentIndex) {
  case TOP_INDEX:
    {
      Controller[] cs = theBug.bodyController;
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller c = cs[i];
	perception2Label[i].setText(BracketString(c.enabled,DoubleToString(c.perception,2)));
	// Reference labels and scrollbars are reset only on request, so routine refreshes leave the
	// user's reference settings where they are.
	if (includeUserSettable) {
	  reference2Label[i].setText(BracketString(c.enabled,DoubleToString(c.reference,2)));
	  reference2Scroll[i].setValue
	    (JRKUtils.ScaleDoubleToInt(c.reference,reference2dmin[i],reference2dmax[i],reference2imax[i]));
	}
	// Error is shown here as reference minus perception; the ERRORS card uses error() instead.
	error2Label[i].setText(BracketString(c.enabled,DoubleToString(c.reference-c.perception,2)));
	output2Label[i].setText(BracketString(c.enabled,DoubleToString(c.output,2)));
      }
    }
    break;
  case SHP_INDEX:
  case ELB_INDEX:
  case SHY_INDEX:
    {
      // Same card-to-joint mapping as in ReconstructCard.
      int j=currentIndex-1;
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller[] cs = theBug.armJointVelController[i];
        Controller c = cs[j];
	
	perception1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.perception,2)));
	if (includeUserSettable) {
	  reference1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.reference,2)));
	  reference1Scroll[i][j].setValue
	    (JRKUtils.ScaleDoubleToInt(c.reference,reference1dmin[i][j],reference1dmax[i][j],reference1imax[i][j]));
	}
	error1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.reference-c.perception,2)));
	output1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.output,2)));
      }
    }
    break;
  case LIN_INDEX:
      {
	Controller[] cs = theBug.bodyController;
	for (int i=0; i<NUM_UPPLOWER; i++) {
	  // Coefficients are indexed [limb][joint][top-level controller]; each sign becomes '+', '-'
	  // or '.' for zero, so a limb whose three joints get positive, negative and zero weight shows
	  // +-.
	  double[][][] owts=Bug.outputCoefficients;
	  boolean enabled = cs[i].enabled;
	  for (int j=0;j<NUM_UPPLOWER;j++) {
	    // signs of the coefficients linking the i'th top-level
	    //  controller to the joints of the j'th limb
	    StringBuffer buf = new StringBuffer(3);
	    for (int k=0;k<3;k++) {
	      double o=owts[j][k][i];
	      char c=(o<0)?'-':(o>0)?'+':'.';
	      
	      buf.insert(buf.length(),c);
	    }
	    // Written as linkageLabel[limb][controller] and bracketed when the top-level controller is
	    // disabled.
	    linkageLabel[j][i].setText(BracketString(enabled,buf.toString()));
	  }
	}
      }
      break;
  case PER_INDEX:
    {
      Controller[] cs = theBug.bodyController;
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller c = cs[i];
        perception2Label[i].setText(BracketString(c.enabled,DoubleToString(c.perception,2)));
      }
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller[] cs1 = theBug.armJointVelController[i];
        for (int j=0;j<3;j++) {
          Controller c = cs1[j];
          perception1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.perception,2)));
        }
      }
    }
    break;
  case REF_INDEX:
    {
      // References are user settings, so without includeUserSettable this card is left unchanged.
      if (includeUserSettable) {
        Controller[] cs = theBug.bodyController;
	for (int i=0; i<NUM_UPPLOWER; i++) {
          Controller c = cs[i];
	  reference2Label[i].setText(BracketString(c.enabled,DoubleToString(c.reference,2)));
	  reference2Scroll[i].setValue
	    (JRKUtils.ScaleDoubleToInt(c.reference,reference2dmin[i],reference2dmax[i],reference2imax[i]));
	}
	for (int i=0; i<NUM_UPPLOWER; i++) {
          Controller[] cs1 = theBug.armJointVelController[i];
	  for (int j=0;j<3;j++) {
            Controller c = cs1[j];
            reference1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.reference,2)));
	    reference1Scroll[i][j].setValue
	      (JRKUtils.ScaleDoubleToInt(c.reference,reference1dmin[i][j],reference1dmax[i][j],reference1imax[i][j]));
	  }
	}
      }
    }
    break;
  case ERR_INDEX:
    {
      Controller[] cs = theBug.bodyController;
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller c = cs[i];
	error2Label[i].setText(BracketString(c.enabled,DoubleToString(c.error(),2)));
      }
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller[] cs1 = theBug.armJointVelController[i];
	for (int j=0;j<3;j++) {
          Controller c = cs1[j];
	  error1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.error(),2)));
	}
      }
    }
    break;
  case OUT_INDEX:
    {
      Controller[] cs = theBug.bodyController;
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller c = cs[i];
	output2Label[i].setText(BracketString(c.enabled,DoubleToString(c.output,2)));
      }
      for (int i=0; i<NUM_UPPLOWER; i++) {
        Controller[] cs1 = theBug.armJointVelController[i];
        for (int j=0;j<3;j++) {
          Controller c = cs1[j];
          output1Label[i][j].setText(BracketString(c.enabled,DoubleToString(c.output,2)));
        }
      }
    }
    break;

  case TOPPAR_INDEX:
  // Reads each top-level PID controller's four settings back into its labels and scrollbars.
  if (includeUserSettable) {
   Controller[] cs = theBug.bodyController;
   for (int i=0; i<NUM_UPPLOWER; i++) {
    PIDController c = (PIDController)cs[i];

    for(int j=0;j<NUM_PARAMETERS/6+1;j++) {
     double value = c.controlParams[j];
     controlParamLabel[i][j].setText(DoubleToString(value,2));
     controlParamScroll[i][j].setValue
      (JRKUtils.ScaleDoubleToInt(value,
			 controlParamdmin[j],controlParamdmax[j],controlParamimax[j]));
    }
    }
   }
  break;

  case PAR_INDEX:
  if (includeUserSettable) {
    // Joint controller [0][0] stands for all eighteen, since the PARAMETERS scrollbars write the
    // same values to each.
    PIDController c = (PIDController)theBug.armJointVelController[0][0];
    SetParamIndicator(PROP_PARAM,c.controlParams[PROP_PARAM]);
    SetParamIndicator(DIFF_PARAM,c.controlParams[DIFF_PARAM]);
    SetParamIndicator(INT_PARAM,c.controlParams[INT_PARAM]);
    SetParamIndicator(LEAK_PARAM,c.controlParams[LEAK_PARAM]);
    SetParamIndicator(MASS_PARAM,theBug.mass);
    SetParamIndicator(DIST_PARAM,Bug.disturbForceScale);
    SetParamIndicator(ANGDIST_PARAM,Bug.disturbTorqueScale);
    SetParamIndicator(DISTLEAK_PARAM,Bug.disturbLeakage);
    // Set raw because the interval is used unscaled.
    SetParamIntIndicator(ANIMATION_PARAM,AnimationInterval);
    SetParamIndicator(CORR_PARAM,correlationInterval);
    SetParamIndicator(POKE_FORCE_PARAM,pokeForce);
    SetParamIndicator(POKE_TORQUE_PARAM,pokeTorque);
    SetParamIndicator(POKE_PERIOD_PARAM,pokePeriod);
    SetParamIndicator(POKE_INT_PARAM,pokeInterval);
    SetParamIndicator(POKE_POINT_PARAM,pokePointiness);
    SetParamIndicator(STEP_TIME_PARAM,stepInterval);

    // The output parameters at indices 10..15 read fakeOutputs[0..5].
    for (int i=0; i<NUM_UPPLOWER; i++) {
      SetParamIndicator(HEIGHT_PARAM+i,Bug.fakeOutputs[i]);
    }
  }
  break;
  
  case FEET_INDEX:
  // Foot readings refresh even without includeUserSettable, since they change while running.
  for (int i=0; i<NUM_UPPLOWER; i++) {
    Controller[] cs = theBug.footController[i];

    for (int j=0;j<Bug.NUM_FEET_DF; j++) {
      Controller c = cs[j];
      footPerceptionLabel[i][j].setText(
				     BracketString(c.enabled,DoubleToString(c.perception,2)));
      footOutputLabel[i][j].setText(
				     BracketString(c.enabled,DoubleToString(c.output,2)));
    }
  }
  break;

  case FEET_PARAM_INDEX:
  if (includeUserSettable) {
    for(int j=0;j<Bug.NUM_FEET_DF;j++) {
     // Limb 0's foot controller stands for all six, since the foot scrollbars write to each.
     PIDController c = (PIDController)theBug.footController[0][j];

     for(int k=0;k<4;k++) {
      double value = c.controlParams[k];
      footControlParamLabel[j][k].setText(DoubleToString(value,2));
      footControlParamScroll[j][k].setValue
       (JRKUtils.ScaleDoubleToInt(value,
			   footControlParamdmin[k],footControlParamdmax[k],
		       footControlParamimax[k]));
     }
    }
   }
   break;
   case WALK_INDEX:
   break;
  default:
   break;
  }
 }

 // Sets a parameter's label and scrollbar to a value.

 public void SetParamIndicator(int what,double value) {
   // The label shows three decimals and the scrollbar is set to the value converted into its
   // 0..imax units.
   parameterLabel[what].setText(DoubleToString(value,3));

   parameterScroll[what].setValue
    (JRKUtils.ScaleDoubleToInt(value,
			 parameterdmin[what],parameterdmax[what],parameterimax[what]));
 }

 public void SetParamIntIndicator(int what,int value) {
     // The value goes to the scrollbar unconverted, matching how ANIMATION_PARAM is read.
     parameterLabel[what].setText(String.valueOf(value));

     parameterScroll[what].setValue(value);
 }

 public static void DebugMessage(String p) {
  if (allowDebugMessages) messageArea.append(p);
 }
  
 // Formats a double with a fixed number of decimal places.
 
 public static String DoubleToString(double d,int numPlaces) {
  // Zero or negative places truncate toward zero: 2.9 gives "2".
  if (numPlaces<=0) return String.valueOf((int)d);
  // Exact zero prints as "0" with no decimals, unlike other values.
  if (d==0.0) return "0";
  // The sign is handled separately so rounding and digit extraction work on a positive value;
  // -0.001 with two places gives "-0.00".
  boolean neg=d<0.0;
  if (neg) d=-d;
  // scale is 10 to the numPlaces; adding half a unit rounds the last digit, then digits are peeled
  // off by repeated multiplication by 10. For -2.346 with 2 places: 2.351, integer part 2, digits
  // 3 and 5, result "-2.35".
  int scale=1;for(int j=0;j<numPlaces;j++) scale*=10;
  d+=0.5/scale;
  // The int cast saturates at Integer.MAX_VALUE for larger magnitudes.
  int i=(int)d;
  d-=i;
  StringBuffer buf = new StringBuffer(numPlaces);
  for(int j=0;j<numPlaces;j++) {
   d*=10;
   int k=(int)d;
   d-=k;
   buf.insert(buf.length(),k);
  }
  
  return (neg?"-":"")+String.valueOf(i)+
          "."+
          buf;
 }
}

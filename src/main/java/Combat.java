/*
 * A Swing tool that estimates, by repeated random trials, how often a stack of attacking units
 * captures a town held by a stack of defenders. The ADD buttons turn the combo-box choices into
 * Unit objects in the attackers and defenders lists. START runs takeTown once per trial. Each
 * trial copies both lists, and each attacker in turn fights the current head of the sorted
 * defenders through attack, which weighs its odds with modifydefence. Counters and result strings
 * are shared fields that build up across runs until a clear button resets them. TownPanel reads
 * them on every repaint.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public  class Combat extends JFrame {

  /**
   * Top-level window built by buildGUI; main creates a Combat but shows this frame, not itself.
   */
  JFrame theFrame;
  TownPanel drawing;
  JTextField trials;
  JComboBox attackPower;
  JComboBox attackHP;
  JComboBox attackExperience;
  JComboBox river;
  JComboBox fastAttacker;
  JComboBox defendPower;
  JComboBox defendHP;
  JComboBox defendExperience;
  JComboBox fortifiedDefender;
  JComboBox fastDefender;
  JComboBox militaristic;
  JComboBox townSize;
  JComboBox townTerrain;

  /**
   * Combo-box indices for town size and terrain, cached here because modifydefence and the painter
   * take them as parameters; the listeners refresh them before units are made or trials run.
   */
  byte townsize=0;
  byte terrain=0;
  /**
   * Run counters. totalAttemptsCumulative is the divisor for every mean and percentage, so results
   * pool all START presses since the last clear.
   */
  int totalWins = 0;
  int totalAttempts=0;
  int totalAttemptsCumulative=0;
  /**
   * Capture histogram: slot n counts trials in which the 1-based attacker number n removed the
   * last defender.
   */
  int [] attackerNumber = new int[100];
  int survivingAttacker = 0;
  int survivingDefender = 0;
  int retreatingAttacker = 0;
  String summary = "";
  String survAttack = "";
  String survDefend = "";
  String retrAttack = "";
  String finalAttacker = "";

  /**
   * attackers and defenders hold the configured units; the Trial lists hold per-trial copies that
   * combat mutates.
   */
  ArrayList attackers = new ArrayList();
  ArrayList defenders = new ArrayList();
  ArrayList attackersTrial = new ArrayList();
  ArrayList defendersTrial = new ArrayList();

  /**
   * Seeded from the clock so separate program runs draw different sequences.
   */
  Random rand = new Random(System.currentTimeMillis()*285431357L);

  String report = "";
  String conclusion = "";

  public static void main (String [] args) {
    Combat gui = new Combat();
    gui.buildGUI();
  }

  public void buildGUI () {

    theFrame = new JFrame("Brenwick's Combat Simulation");
    theFrame.setDefaultCloseOperation (EXIT_ON_CLOSE);

    Font standardFont = new Font("serif", Font.BOLD, 20);

    Color attacking = new Color(190,190,240);
    Color defending = new Color(200,240,200);
    Color landScape = new Color(200,200,160);

    drawing = new TownPanel();

    JPanel buttonpanel = new JPanel();
    buttonpanel.setBackground(Color.LIGHT_GRAY);
    buttonpanel.setForeground(Color.WHITE);
    buttonpanel.setLayout(new BoxLayout(buttonpanel,BoxLayout.Y_AXIS));

    JLabel attackP = new JLabel(" Attack Power");
    attackPower = new JComboBox();
    for (int a=1;a<24;a++) {
      attackPower.addItem(""+a);
    }
    // Index 1 selects power 2, since items start at 1.
    attackPower.setSelectedIndex(1);
    JLabel attackH = new JLabel("Attacker HP");
    attackHP = new JComboBox();
    for (int a=1;a<7;a++) {
      attackHP.addItem(""+a);
    }
    attackHP.setSelectedIndex(3);
    JLabel attackE = new JLabel("Attacker experience");
    attackExperience = new JComboBox();
    attackExperience.addItem(" conscript");
    attackExperience.addItem(" regular");
    attackExperience.addItem(" veteran");
    attackExperience.addItem(" elite");
    attackExperience.setSelectedIndex(2);


    JPanel attack = new JPanel();
    attack.setBackground(attacking);
    attack.add(attackP);
    attack.add(attackPower);
    attack.add(attackH);
    attack.add(attackHP);
    attack.add(attackE);
    attack.add(attackExperience);

    buttonpanel.add(attack);


    JPanel attackModifiers = new JPanel();
    attackModifiers.setBackground(attacking);
    JLabel rivAttacker = new JLabel(" Crossing River?");
    river = new JComboBox();
    river.addItem("no");
    river.addItem("yes");
    attackModifiers.add(rivAttacker);
    attackModifiers.add(river);


    JLabel fastA = new JLabel(" Fast Attacker?");
    fastAttacker = new JComboBox();
    fastAttacker.addItem("no");
    fastAttacker.addItem("yes");
    attackModifiers.add(fastA);
    attackModifiers.add(fastAttacker);

    JButton addAttacker = new JButton("ADD ATTACKER");
    addAttacker.setFont(standardFont);
    addAttacker.addActionListener(new MakeAttackerListener());
    attackModifiers.add(addAttacker);


    buttonpanel.add(attackModifiers);


    JLabel defendP = new JLabel(" Defender Power");
    defendPower = new JComboBox();
    for (int a=1;a<24;a++) {
      defendPower.addItem(""+a);
    }
    defendPower.setSelectedIndex(1);
    JLabel defendH = new JLabel("Defender HP");
    defendHP = new JComboBox();
    for (int a=1;a<7;a++) {
      defendHP.addItem(""+a);
    }
    defendHP.setSelectedIndex(2);
    JLabel defendE = new JLabel("Defender experience");
    defendExperience = new JComboBox();
    defendExperience.addItem(" conscript");
    defendExperience.addItem(" regular");
    defendExperience.addItem(" veteran");
    defendExperience.addItem(" elite");
    defendExperience.setSelectedIndex(1);

    JPanel defend = new JPanel();
    defend.setBackground(defending);
    defend.add(defendP);
    defend.add(defendPower);
    defend.add(defendH);
    defend.add(defendHP);
    defend.add(defendE);
    defend.add(defendExperience);


    buttonpanel.add(defend);

    JPanel defendModifiers = new JPanel();
    defendModifiers.setBackground(defending);
    JLabel fortifiedD = new JLabel(" Fortified?");

    fortifiedDefender = new JComboBox();
    fortifiedDefender.addItem("no");
    fortifiedDefender.addItem("yes");
    defendModifiers.add(fortifiedD);
    defendModifiers.add(fortifiedDefender);
    fortifiedDefender.setSelectedIndex(1);

    JLabel fastD = new JLabel( " Fast?");

    fastDefender = new JComboBox();
    fastDefender.addItem("no");
    fastDefender.addItem("yes");
    defendModifiers.add(fastD);
    defendModifiers.add(fastDefender);

    JLabel militaristicD = new JLabel(" Militaristic?");

    militaristic = new JComboBox();
    militaristic.addItem("no");
    militaristic.addItem("yes");
    defendModifiers.add(militaristicD);
    defendModifiers.add(militaristic);

    JButton addDefender = new JButton("ADD DEFENDER");
    addDefender.setFont(standardFont);
    addDefender.addActionListener(new MakeDefenderListener());
    defendModifiers.add(addDefender);


    buttonpanel.add(defendModifiers);


    JPanel townpanel = new JPanel();
    townpanel.setBackground(landScape);

    JLabel townS = new JLabel("Size of Town");
    townSize = new JComboBox();
    townSize.addItem("outside");
    townSize.addItem("town");
    townSize.addItem("town with walls");
    townSize.addItem("city (7-12)");
    townSize.addItem("metro (>12)");
    townSize.setSelectedIndex(1);

    townpanel.add(townS);
    townpanel.add(townSize);

    JLabel townT = new JLabel("Town terrain");
    townTerrain = new JComboBox();
    townTerrain.addItem("flatland");
    townTerrain.addItem("forest");
    townTerrain.addItem("hill");
    townTerrain.addItem("mountain");

    townpanel.add(townT);
    townpanel.add(townTerrain);

    buttonpanel.add(townpanel);


    JPanel testpanel = new JPanel();

    JLabel numberTrials = new JLabel("Number of trials");
    trials = new JTextField("10000", 8);

    testpanel.add(numberTrials);
    testpanel.add(trials);
    JButton shellButton = new JButton("Set fully bombarded");
    shellButton.setFont(standardFont);
    shellButton.addActionListener(new fullyBombListener());
    testpanel.add(shellButton);

    JButton startButton = new JButton("START");
    startButton.setFont(standardFont);
    startButton.addActionListener(new GoListener());
    testpanel.add(startButton);

    buttonpanel.add(testpanel);

    JPanel clear = new JPanel();
    JButton clearAll = new JButton("CLEAR ALL");
    clearAll.setFont(standardFont);
    clearAll.addActionListener(new ClearListener());
    clear.add(clearAll);

    JButton clearRes = new JButton("CLEAR RESULTS");
    clearRes.setFont(standardFont);
    clearRes.addActionListener(new ClearresListener());
    clear.add(clearRes);


    buttonpanel.add(clear);

    theFrame.getContentPane().add(BorderLayout.WEST, buttonpanel);
    theFrame.getContentPane().add(BorderLayout.CENTER, drawing);
    theFrame.setSize(1100,800);
    theFrame.setVisible (true);
  }

  class GoListener implements ActionListener {

    public void actionPerformed(ActionEvent go){

      // Town settings are re-read here so a run uses the current choices even if no unit was added
      // after changing them.
      townsize = (byte) townSize.getSelectedIndex();
      terrain = (byte)townTerrain.getSelectedIndex();
      totalAttempts = getIterations();
      totalAttemptsCumulative+=totalAttempts;

      // Each call to takeTown is one independent trial; its results go into the shared counters.
      for (int a=0;a<totalAttempts;a++) {
        takeTown();
      }

      // Mean surviving attackers per trial, rounded to two decimals: 23000 survivors over 10000
      // attempts gives 230 / 100 = 2.3.
      float msa = Math.round(survivingAttacker*100f/totalAttemptsCumulative)/100f;
      // Mean losses are the attacker count minus mean survivors, e.g. 4 attackers with 2.3
      // surviving gives 1.7.
      float ml = Math.round(100*(attackersTrial.size()-msa))/100f;
      float mds = Math.round(survivingDefender*100f/totalAttemptsCumulative)/100f;
      float mra = Math.round(retreatingAttacker*100f/totalAttemptsCumulative)/100f;

      // The capture rate keeps one decimal by scaling to per-mille before rounding: 2537 wins in
      // 10000 gives 253.7, rounded to 254, shown as 25.4 %.
      summary= new StringBuffer().append(totalWins).append(" captures in ").append(totalAttemptsCumulative).
                                      append(" attempts (").append(Math.round(totalWins*1000f/totalAttemptsCumulative)/10f).
                                      append(" % ) ").toString();
      survAttack = new StringBuffer().append("mean surviving attackers: ").append(msa).toString();
      survAttack = new StringBuffer().append(survAttack).append("   mean losses: ").append(ml).toString();
        survDefend = new StringBuffer().append("mean surviving defenders: ").append(mds).toString();
        retrAttack = new StringBuffer().append("mean retreating attackers: ").append(mra).toString();
        // Writes the mean and variance of the winning attacker number into finalAttacker before
        // the repaint shows it.
        stat(attackerNumber);

		drawing.repaint();
	      }

	    }


  /**
   * Resets both the configured units and every result, so the next run starts from an empty setup.
   */
  class  ClearListener implements ActionListener {

    public void actionPerformed(ActionEvent go){

      attackers.clear();
      defenders.clear();
      attackersTrial.clear();
      defendersTrial.clear();
      report = "";
      conclusion = "";
      summary = "";
      totalWins = 0;
      totalAttempts=0;
      totalAttemptsCumulative=0;
      survivingAttacker = 0;
      survivingDefender = 0;
      retreatingAttacker = 0;
      for (int a=0;a<attackerNumber.length;a++) {
        attackerNumber[a]=0;
      }
      survAttack = "";
      survDefend = "";
      retrAttack = "";
      finalAttacker = "";

      drawing.repaint();

    }

  }

  /**
   * Sets every configured defender to 1 hitpoint and experience 5. At experience 5 attack never
   * promotes a defender, and a fast attacker's escape roll uses the largest defender value, 66.
   */
  class fullyBombListener implements ActionListener {
    public void actionPerformed (ActionEvent go) {
      for (int a=0;a<defenders.size();a++) {
        Unit def = (Unit) defenders.get(a);
        def.setHitpoint((byte)1);
        def.setExperience((byte)5);
      }
      townsize = (byte)townSize.getSelectedIndex();
      terrain = (byte)townTerrain.getSelectedIndex();
      drawing.repaint();
    }
  }

  /**
   * Like CLEAR ALL but keeps the attackers and defenders lists, so the same setup can be rerun
   * from zero counts.
   */
  class ClearresListener implements ActionListener {

    public void actionPerformed(ActionEvent go){


      attackersTrial.clear();
      defendersTrial.clear();
      report = "";
      conclusion = "";
      summary = "";
      totalWins = 0;
      totalAttempts=0;
      totalAttemptsCumulative=0;
      survivingAttacker = 0;
      survivingDefender = 0;
      retreatingAttacker = 0;
      for (int a=0;a<attackerNumber.length;a++) {
        attackerNumber[a]=0;
      }
      survAttack = "";
      survDefend = "";
      retrAttack = "";
      finalAttacker = "";

      drawing.repaint();

    }

  }



  class MakeAttackerListener implements ActionListener {

    public void actionPerformed(ActionEvent go) {

      // Combo indices are 0-based, so power and HP are index plus one.
      byte power = (byte)(1+attackPower.getSelectedIndex());
      byte hitpoints = (byte)(1+attackHP.getSelectedIndex());
      // HP above 4 forces elite. Otherwise experience is raised to at least HP index minus one: HP
      // 4 (index 3) with conscript (0) becomes veteran (2). The box itself is changed, so the user
      // sees the correction.
      if (attackHP.getSelectedIndex()>3) {
        attackExperience.setSelectedIndex(3);
      }
      if (attackHP.getSelectedIndex()<4) {
        if (attackHP.getSelectedIndex()>attackExperience.getSelectedIndex()) {
          attackExperience.setSelectedIndex(attackHP.getSelectedIndex()-1);
        }
      }
      // Experience is stored as index plus 2: conscript 2, regular 3, veteran 4, elite 5. attack
      // depends on this scale.
      byte experience = (byte)(2+attackExperience.getSelectedIndex());
      byte riv = (byte)river.getSelectedIndex();
      byte fast = (byte)fastAttacker.getSelectedIndex();
      townsize = (byte)townSize.getSelectedIndex();
      terrain = (byte)townTerrain.getSelectedIndex();


      Unit a = new Unit (power, hitpoints, experience, riv, fast, (byte)1, (byte)0, (byte)0);
      attackers.add(a);


      drawing.repaint();

    }

  }

  class  MakeDefenderListener implements ActionListener {

    public void actionPerformed(ActionEvent go) {

      // Mirrors the attacker rules. The river value is 0 because only the attacker's river flag
      // reaches modifydefence, and fortified and militaristic come from the defender boxes.
      byte power = (byte)(1+defendPower.getSelectedIndex());
      byte hitpoints = (byte)(1+defendHP.getSelectedIndex());
      townsize = (byte)townSize.getSelectedIndex();
      terrain = (byte)townTerrain.getSelectedIndex();
      if (defendHP.getSelectedIndex()>3) {
        defendExperience.setSelectedIndex(3);
      }
      if (defendHP.getSelectedIndex()<4) {
        if (defendHP.getSelectedIndex()>defendExperience.getSelectedIndex()) {
          defendExperience.setSelectedIndex(defendHP.getSelectedIndex()-1);
        }
      }
      byte experience = (byte)(2+defendExperience.getSelectedIndex());
      byte fortified = (byte)fortifiedDefender.getSelectedIndex();
      byte fast = (byte)fastDefender.getSelectedIndex();
      byte mili = (byte)militaristic.getSelectedIndex();

      Unit a = new Unit (power, hitpoints, experience, (byte)0, fast, (byte)0, fortified, mili);
      defenders.add(a);

      drawing.repaint();

    }

  }


  /**
   * Draws the two unit tables, the run results, the capture counts and a bar chart of which
   * attacker completed the capture. All of it is read from the outer fields on each repaint.
   */
  class TownPanel extends JPanel {

    public void paintComponent(Graphics g){
      Graphics2D g2 = (Graphics2D) g;
      int maxA = 0;
      int maxD = 0;

      Color backgrd = new Color(200,210,230);

      g2.setColor(backgrd);
      // yMax is the panel height; the bar chart hangs from the bottom edge, so it follows window
      // resizing.
      Rectangle2D.Float bg = new Rectangle2D.Float(0,0,getSize().width, getSize().height);
      float yMax  = getSize().height;
      g2.fill(bg);
      g2.setColor(Color.black);
      int a=0;
      g2.drawString("ATTACKERS",30,30);
      g2.drawString("No. ",10,50);
      g2.drawString("Pow ",40,50);
      g2.drawString("HP ",78,50);
      g2.drawString("riv ",115,50);
      g2.drawString("fast ",145,50);
      a=a+20;
      int same = 1;
      // Consecutive units with equal shown fields share one table row. For a repeat, the previous
      // count is redrawn in the background colour to erase it, and the new count is drawn on the
      // row above, at a-15. Row k=0 is compared against a fresh Unit.
      for (int k=0;k<attackers.size();k++) {
        Unit ak = (Unit) attackers.get(k);
        Unit ak1 = new Unit();
        if (k>0) {
          ak1 = (Unit) attackers.get(k-1);
        }
        if (ak.getPower()==ak1.getPower()&ak.getHitpoint()==ak1.getHitpoint()&ak.getExperience()==ak1.getExperience()&
                                          ak.getRiver()==ak1.getRiver()&ak.getFast()==ak1.getFast()) {
          same=same+1;
          if (same>1) {
            g2.setColor(backgrd);
            g2.drawString(" "+(same-1),10,50+(a-15));
            g2.setColor(Color.black);
            g2.drawString(" "+same,10,50+(a-15));
          }
        } else {
          g2.drawString(""+ak.getPower(),40,50+a);
          g2.drawString(" "+ak.getHitpoint()+" /",68,50+a);
          g2.drawString(" "+ak.getExperience(),85,50+a);
          g2.drawString(" "+ak.getRiver(),115,50+a);
          g2.drawString(" "+ak.getFast(),145,50+a);
          same = 1;
          a=a+15;
        }
      }
      // The y offset below the taller of the two tables, plus a 50 pixel gap, places the results
      // text.
      maxA = a+50;
      a=0;
      int b=250;
      g2.drawString("DEFENDERS ",30+b,30);
      g2.drawString("No. ",-10+b,50);
      g2.drawString("Pow ",10+b,50);
      g2.drawString("HP ",48+b,50);
      g2.drawString("fort ",85+b,50);
      g2.drawString("fast ",115+b,50);
      g2.drawString("mil ",145+b,50);
      g2.drawString("mod def ",180+b,50);
      a=a+20;
      same=1;
      for (int k=0;k<defenders.size();k++) {
        Unit dk = (Unit) defenders.get(k);
        Unit dk1 = new Unit();
        if (k>0) {
          dk1 = (Unit) defenders.get(k-1);
        }
        if (dk.getPower()==dk1.getPower()&dk.getHitpoint()==dk1.getHitpoint()&dk.getExperience()==dk1.getExperience()&
                                          dk.getFortified()==dk1.getFortified()&dk.getFast()==dk1.getFast()&
                                          dk.getMilitaristic()==dk1.getMilitaristic()) {
          same=same+1;
          if (same>1) {
            g2.setColor(backgrd);
            g2.drawString(" "+(same-1),-10+b,50+(a-15));
            g2.setColor(Color.black);
            g2.drawString(" "+same,-10+b,50+(a-15));
          }
        } else {
          g2.drawString(" "+dk.getPower(),10+b,50+a);
          g2.drawString(" "+dk.getHitpoint()+" /",40+b,50+a);
          g2.drawString(" "+dk.getExperience(),55+b,50+a);
          g2.drawString(" "+dk.getFortified(),85+b,50+a);
          g2.drawString(" "+dk.getFast(),115+b,50+a);
          g2.drawString(" "+dk.getMilitaristic(),145+b,50+a);
          // The modified defence column uses the current town settings and no river, so it matches
          // what an attacker not crossing a river faces.
          float modDef = modifydefence(dk.getPower(),townsize, terrain,dk.getFortified(),(byte)0);
          g2.drawString(" "+modDef,180+b,50+a);
          a=a+15;
          same = 1;
        }
      }
      a=a+50;
      maxD = a;
      a = Math.max(maxD,maxA);

      g2.setFont(new Font("arial",Font.BOLD,25));
      g2.drawString(summary,10,50+a);
      Font ff = new Font("arial",Font.PLAIN,12);
      a=a+20;
      g2.setFont(ff);
      g2.drawString(survAttack,10,50+a);
      a=a+15;
      g2.drawString(survDefend,10,50+a);
      a=a+15;
      g2.drawString(retrAttack,10,50+a);
      a=a+15;
      g2.drawString(finalAttacker,10,50+a);
      a=a+30;
      // Only attacker numbers that ever completed a capture are listed.
      for (int i=0;i<attackerNumber.length;i++) {
        if (attackerNumber[i]>0) {
          g2.drawString(attackerNumber[i]+"    captures with attacker    "+i,10,50+a);
          a=a+15;
        }
      }
      int spaceX = 50;
      int spaceY = 0;
      GradientPaint barPaint = new GradientPaint(0,0,Color.green,350,350,Color.blue,true);

      // Each attacker fights at most one duel and each duel removes at most one defender, so a
      // capture cannot finish before attacker number defenders.size(). Bars therefore start at
      // index defenders.size()-1, drawn at k=-1.
      for (int i=0;i<attackers.size();i++) {
        int k = i-defenders.size();
        if (i+2>defenders.size()&defenders.size()>0) {
          // Bar height is 500 pixels per unit of probability, e.g. 30% of attempts gives 150
          // pixels. This matches the axis ticks of 25 pixels per 0.05.
          float value = Math.round(500f*attackerNumber[i+1]/totalAttemptsCumulative);
          Rectangle2D.Float bar = new Rectangle2D.Float(95f+spaceX+k*25,yMax+spaceY-60f-value, 20f,value);
          g2.setPaint(barPaint);
          g2.fill(bar);
          g2.setColor(Color.black);
          g2.drawString(" winning attacker",spaceX+120f,spaceY+yMax-20f);
          g2.drawString(" probability ",spaceX-25f,spaceY+yMax-220f);
          g2.drawString(""+(i+1),spaceX+99f+k*25,spaceY+yMax-45f);
          g2.draw(new Line2D.Float(92f+spaceX+(k+1)*25,spaceY+yMax-60f,spaceX+92f+(k+1)*25,spaceY+yMax-58f));
          g2.draw(new Line2D.Float(spaceX+92f+k*25,spaceY+yMax-60f,spaceX+92f+(k+1)*25,spaceY+yMax-60f));

          g2.draw(new Line2D.Float(spaceX+67f,spaceY+yMax-60f,spaceX+67f,spaceY+yMax-330f));
          // Eleven ticks span 0 to 0.5; only even ticks get a label, so labels read 0.0, 0.1 and
          // so on up to 0.5.
          for (int h=0;h<11;h++) {
            g2.draw(new Line2D.Float(spaceX+67f,spaceY+yMax-60f-h*25,spaceX+65f,spaceY+yMax-60f-h*25));
            if (h%2==0) {
              String s = ""+(h*0.05f);
              g2.drawString(s,spaceX+40f,spaceY+yMax-55f-h*25);
            }
          }
        }
      }
    }
  }

  /**
   * Reads the trial count. Unparsable text leaves 0, which the range check then replaces, so any
   * bad input runs 1000 trials and shows 1000 in the field. The result is never below 1, so the
   * divisions in GoListener never see zero.
   */
  int getIterations () {
    int iterations = 0;
    try {
      iterations = Integer.parseInt(trials.getText());
    } catch (NumberFormatException nfe) {
      trials.setText("1000");
    }
    if (iterations<1|iterations>100001) {
      iterations=1000;
     trials.setText("1000");
    }
    return iterations;
  }
// townsize: outside=0, town=1, town with walls =2, city=3 (7-12 people), metro=4 (>12 people)
// terrain: flat=0, wood=1, hill=2, mountain=3
// fortified yes=1 no=0, river crossing yes=1 no=0

  float modifydefence(byte power, byte townsize, byte terrain, byte fortified, byte river) {
    // Every bonus is a fraction of the base power and they add, never multiply. Power 3 in a
    // walled town on a hill, fortified, gives 3 + 1.5 + 1.5 + 0.75 = 6.75. Outside or in a plain
    // town adds no size bonus.
    float def = power;
    float bonus = 0f;

    if (townsize==2|townsize==3) {
      bonus += def*0.5;
    }
	    if (townsize==4) {
	      bonus += def;
	    }
	    if (terrain==0) {
	      bonus += def*0.1;
	    }
	    if (terrain==1) {
	      bonus += def*0.25;
	    }
	    if (terrain==2) {
	      bonus += def*0.5;
	    }
	    if (terrain==3) {
	      bonus += def;
	    }
	    if (fortified==1) {
	      bonus += def*0.25;
	    }
	    if (river==1) {
	      bonus += def*0.25;
	    }

	 return def+bonus;
	}

	/**
	 * Fights one duel to the end, mutating both units' hitpoints and possibly the defender's
	 * experience and promotion flag. takeTown reads these changes afterwards.
	 */
	void attack(Unit att, Unit def) {

	  // fight allows the escape roll at most once per duel, even if the conditions persist over
	  // later rounds.
	  int fight = 1;
	  float attP = att.getPower();
	  // The attacker's chance to win a round. Power 2 against a fortified power-2 defender in a
	  // plain town on flatland gives 2 / (2 + 2.7) ≈ 0.43.
	  float playOdds = attP/(attP+modifydefence(def.getPower(),townsize,terrain,def.getFortified(),att.getRiver()));

	  while (att.getHitpoint()>0&def.getHitpoint()>0) {
	    // a fast attacker down to its last hitpoint may withdraw once instead of fighting on
	    if (att.getHitpoint()==1&def.getHitpoint()>1&fight==1) {
	      if (att.getFast()==1&def.getFast()==0) {
		fight = 0;
		int attExp = att.getExperience();
		int defExp = def.getExperience();
		float xA = 0;
		float xD = 0;
		if (attExp==2) {
		  xA = 34f;
		}
		if (attExp==3) {
		  xA = 50f;
		}
		if (attExp==4) {
		  xA = 58f;
		}
		if (attExp>4) {
		  xA = 66f;
		}
		if (defExp==2) {
		  xD = 34f;
		}
		if (defExp==3) {
		  xD = 50f;
		}
		if (defExp==4) {
		  xD = 58f;
		}
		if (defExp>4) {
		  xD = 66f;
		}

		// The escape chance compares experience values: a veteran attacker (58) against a regular
		// defender (50) escapes with 58 / (50 + 50) = 0.58. An attacker that escapes keeps its
		// hitpoint and counts as a survivor.
		float escape = xA/(50f+xD);

		if (escape>rand.nextFloat()) {
		  retreatingAttacker+=1;
		  break;
		}
	      }

	    }
	    // Each round removes exactly one hitpoint from one side, so the loop ends after at most
	    // the sum of both hitpoints.
	    if (rand.nextFloat()>playOdds) {
	      att.setHitpoint((byte)(att.getHitpoint()-1));
	    } else {
	      def.setHitpoint((byte)(def.getHitpoint()-1));
	    }
	  }
	  // Only a defender that killed its attacker and is below elite can be promoted. Promotion
	  // adds one hitpoint and one experience level.
	  if (def.getExperience()<5&att.getHitpoint()==0) {
	    // A failed roll sets the flag, so the defender's next win promotes it without a roll.
	    if (def.getPromotionFlag()) {
	      def.setHitpoint((byte)(def.getHitpoint()+1));
	      def.setExperience((byte)(def.getExperience()+1));
	      def.setPromotionFlag(false);
	    } else {
	      int mili = def.getMilitaristic();
	      int exp = def.getExperience();
	      float chance = 0f;
	      // Promotion odds halve with each level, and militaristic doubles them: a militaristic
	      // conscript is always promoted, a plain veteran one time in eight.
	      if (mili==0) {
		if (exp==2) {
		  chance = 0.5f;
		}
		if (exp==3) {
		  chance=.25f;
		}
		if (exp==4) {
		  chance=.125f;
		}
	      }
	      if (mili==1) {
		if (exp==2) {
		  chance = 1f;
		}
		if (exp==3) {
		  chance=.5f;
		}
		if (exp==4) {
		  chance=.25f;
		}
	      }
	      if (chance>rand.nextFloat()) {
		def.setHitpoint((byte)(def.getHitpoint()+1));
		def.setExperience((byte)(def.getExperience()+1));
	      } else {
		def.setPromotionFlag(true);
	      }
	    }
	  }
	}

	/**
	 * Rebuilds both trial lists from the configured units, so every trial starts at full strength
	 * and the setup lists are never damaged by combat.
	 */
	void copy () {

	  attackersTrial.clear();
	  defendersTrial.clear();

	  for (int i=0;i<attackers.size();i++) {
	    Unit a = (Unit) attackers.get(i);
	    Unit a1 = new Unit();
	    a1.setPower(a.getPower());
	    a1.setHitpoint(a.getHitpoint());
	    a1.setExperience(a.getExperience());
	    a1.setRiver(a.getRiver());
	    a1.setFast(a.getFast());
	    a1.setFortified(a.getFortified());
	    a1.setMilitaristic(a.getMilitaristic());
	    attackersTrial.add(a1);
	  }
	  for (int j=0;j<defenders.size();j++) {
	    Unit d = (Unit) defenders.get(j);
	    Unit d1 = new Unit();
	    d1.setPower(d.getPower());
	    d1.setHitpoint(d.getHitpoint());
	    d1.setExperience(d.getExperience());
	    d1.setRiver(d.getRiver());
	    d1.setFast(d.getFast());
	    d1.setFortified(d.getFortified());
	    d1.setMilitaristic(d.getMilitaristic());
	    defendersTrial.add(d1);
	  }
	}

	void takeTown () {


	  copy();


	  // Sorting uses Unit's own ordering to pick which defender stands at the head to meet each
	  // attacker.
	  Collections.sort(defendersTrial);
	  //attackers fighting defenders
	  for (int i=0;i<attackersTrial.size();i++) {
	    Unit attacker = (Unit) attackersTrial.get(i);
	    //first defender every time
	    if (!defendersTrial.isEmpty()) {
	      // A defender that survives is sorted again, because its hitpoints or experience may have
	      // changed and another defender may now come first.
	      Unit d = (Unit) defendersTrial.get(0);

	      attack(attacker,d);

	      if (d.getHitpoint()==0) {
		defendersTrial.remove(0);
	      } else {
		Collections.sort(defendersTrial);
	      }
	    }
	    // The capture is credited to attacker number i+1. The loop stops there, so later attackers
	    // neither fight nor lose anything.
	    if (defendersTrial.isEmpty()) {
	      totalWins+=1;
	      attackerNumber[i+1]+=1;
	      break;
	    }
	  }

	  // Survivors include attackers that escaped or never fought.
	  for (int i=0;i<attackersTrial.size();i++) {
	    Unit attacker = (Unit) attackersTrial.get(i);
	    if (attacker.getHitpoint()>0) {
	      survivingAttacker+=1;
	    }
	  }
	  survivingDefender+=defendersTrial.size();
	}

	/**
	 * dist is the capture histogram, with the attacker number as index. The mean is the weighted
	 * average index, floored to two decimals. The variance divides by the count minus one. With no
	 * captures the sum is 0 and the mean comes out NaN.
	 */
	void stat (int [] dist) {
	  double siga1 = 0;
	  double sig1 = 0;
	  double ssum = 0;
	  for (int i=0;i<dist.length;i++) {
	    ssum = ssum+dist[i];
	    siga1 = siga1+i*dist[i];
	  }
	  double mean = Math.floor(siga1/ssum*100)/100;
	  for (int i=0;i<dist.length;i++) {
	    sig1 = sig1+Math.pow((i-mean),2)*dist[i];
	  }
	  double var = Math.floor((sig1/(ssum-1))*100)/100;

	  // The embedded newlines do not break the line when drawString paints it.
	  finalAttacker = new StringBuffer().append("In successful attacks the mean final attacker was number ").append(mean).
	    append("\n      variance : ").append(var).append("\n").toString();

	}

}

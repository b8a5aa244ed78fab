/*
 * Tests build the Combat window as main would, find its buttons by label with a recursive walk of
 * the content pane, and click them, then read results straight from Combat's fields. Each test
 * gets a fresh Combat from openWindow, and closeWindow disposes its frame. To fix the outcome of
 * single rounds, some tests swap combat.rand for a Random whose nextFloat returns a scripted
 * sequence. Other tests call modifydefence, takeTown, attack and stat directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the window as main builds it, then checks the combat rules the jobs rest on. */
public class CombatTest {

  /**
   * Groups are captures, attempts and a one-decimal percentage. matches() needs the whole text,
   * including the trailing space, as in "30 captures in 30 attempts (100.0 % ) ".
   */
  private static final Pattern SUMMARY =
      Pattern.compile("(\\d+) captures in (\\d+) attempts \\((\\d+\\.\\d) % \\) ");

  private Combat combat;

  @Before
  public void openWindow() {
    combat = new Combat();
    combat.buildGUI();
  }

  @After
  public void closeWindow() {
    combat.theFrame.dispose();
  }

  /**
   * Depth-first search in component order. A JButton is itself a Container, so a non-matching
   * button is searched too. Returns null when no label matches, and press then throws a
   * NullPointerException.
   */
  private JButton button(Container container, String text) {
    for (Component c : container.getComponents()) {
      if (c instanceof JButton && text.equals(((JButton) c).getText())) {
        return (JButton) c;
      }
      if (c instanceof Container) {
        JButton found = button((Container) c, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private void press(String text) {
    // doClick runs the button's listeners before returning, so the fields can be read right after
    // press.
    button(combat.theFrame.getContentPane(), text).doClick();
  }

  private void start(String trials) {
    combat.trials.setText(trials);
    press("START");
  }

  /** A Random whose nextFloat gives these draws in turn, then repeats the last. */
  private static Random draws(final float... values) {
    return new Random() {
      int next = 0;

      @Override
      public float nextFloat() {
        return values[Math.min(next++, values.length - 1)];
      }
    };
  }

  /**
   * Arguments are narrowed to byte. The fourth, sixth and seventh constructor arguments are always
   * zero here.
   */
  private static Unit unit(int power, int hitpoint, int experience, int fast, int militaristic) {
    return new Unit((byte) power, (byte) hitpoint, (byte) experience, (byte) 0, (byte) fast,
        (byte) 0, (byte) 0, (byte) militaristic);
  }

  /**
   * The total over attackerNumber must equal the capture count: each capture is credited to
   * exactly one position.
   */
  private int capturesByPosition() {
    int sum = 0;
    for (int n : combat.attackerNumber) {
      sum += n;
    }
    return sum;
  }

  @Test
  public void startShowsTheWindowWithItsButtons() {
    assertTrue(combat.theFrame.isShowing());
    assertEquals("Brenwick's Combat Simulation", combat.theFrame.getTitle());
    for (String text : new String[] {"ADD ATTACKER", "ADD DEFENDER", "Set fully bombarded",
        "START", "CLEAR ALL", "CLEAR RESULTS"}) {
      assertNotNull(text, button(combat.theFrame.getContentPane(), text));
    }
  }

  @Test
  public void addAttackerCarriesTheChosenValuesAndRaisesExperienceToTheHitpoints() {
    // The expected list below implies this mapping: power and hitpoint index i give i+1, and
    // experience index i gives i+2. So index 6 is power 7, index 1 is 2 HP, and index 3 is
    // experience 5. The first unit keeps experience 5 despite 2 HP, so experience is only ever
    // raised.
    combat.attackPower.setSelectedIndex(6);
    combat.attackHP.setSelectedIndex(1);
    combat.attackExperience.setSelectedIndex(3);
    combat.river.setSelectedIndex(1);
    press("ADD ATTACKER");
    // Combo selections persist between presses, so river stays 1. Index 4 is 5 HP with experience
    // index 0, and 5 HP lifts the experience to 5.
    combat.attackHP.setSelectedIndex(4);
    combat.attackExperience.setSelectedIndex(0);
    press("ADD ATTACKER");
    combat.attackHP.setSelectedIndex(3);
    combat.attackExperience.setSelectedIndex(0);
    press("ADD ATTACKER");

    Unit first = (Unit) combat.attackers.get(0);
    assertEquals(Arrays.asList(7, 2, 5, 1, 0), Arrays.asList((int) first.getPower(),
        (int) first.getHitpoint(), (int) first.getExperience(), (int) first.getRiver(),
        (int) first.getFast()));
    assertEquals("5 HP forces elite", 5, ((Unit) combat.attackers.get(1)).getExperience());
    assertEquals("4 HP conscript becomes veteran", 4,
        ((Unit) combat.attackers.get(2)).getExperience());
  }

  @Test
  public void addDefenderCarriesTheChosenValuesAndRaisesExperienceToTheHitpoints() {
    // Expected values are power 4, 1 HP, experience 2, fortified and militaristic. Experience 2
    // already exceeds 1 HP, so it is not raised.
    combat.defendPower.setSelectedIndex(3);
    combat.defendHP.setSelectedIndex(0);
    combat.defendExperience.setSelectedIndex(0);
    combat.fortifiedDefender.setSelectedIndex(1);
    combat.militaristic.setSelectedIndex(1);
    press("ADD DEFENDER");
    combat.defendHP.setSelectedIndex(4);
    press("ADD DEFENDER");
    combat.defendHP.setSelectedIndex(3);
    combat.defendExperience.setSelectedIndex(0);
    press("ADD DEFENDER");

    Unit first = (Unit) combat.defenders.get(0);
    assertEquals(Arrays.asList(4, 1, 2, 1, 0, 1), Arrays.asList((int) first.getPower(),
        (int) first.getHitpoint(), (int) first.getExperience(), (int) first.getFortified(),
        (int) first.getFast(), (int) first.getMilitaristic()));
    assertEquals("5 HP forces elite", 5, ((Unit) combat.defenders.get(1)).getExperience());
    assertEquals("4 HP conscript becomes veteran", 4,
        ((Unit) combat.defenders.get(2)).getExperience());
  }

  @Test
  public void startRunsTheTrialsAndAddsUpOverPresses() {
    press("ADD ATTACKER");
    press("ADD ATTACKER");
    press("ADD DEFENDER");
    press("ADD DEFENDER");
    // Each START adds 200 trials to the running totals, so the counts read 200 and then 400.
    for (int attempts = 200; attempts <= 400; attempts += 200) {
      start("200");
      Matcher m = SUMMARY.matcher(combat.summary);
      assertTrue(combat.summary, m.matches());
      int wins = Integer.parseInt(m.group(1));
      assertEquals(attempts, Integer.parseInt(m.group(2)));
      assertEquals(attempts, combat.totalAttemptsCumulative);
      assertEquals(combat.totalWins, wins);
      assertEquals(wins, capturesByPosition());
      // The percentage has one decimal. For example, 137 wins in 400 gives 137000/400 = 342.5,
      // which rounds to 343 and reads as 34.3.
      assertEquals(Math.round(wins * 1000f / attempts) / 10f, Float.parseFloat(m.group(3)), 0f);
    }
    Matcher means = Pattern.compile("mean surviving attackers: (\\S+)   mean losses: (\\S+)")
        .matcher(combat.survAttack);
    assertTrue(combat.survAttack, means.matches());
    // Survivors and losses together must account for both attackers. The small tolerance allows
    // for the printed means being rounded.
    assertEquals(2f, Float.parseFloat(means.group(1)) + Float.parseFloat(means.group(2)), 0.011f);
    assertTrue(combat.finalAttacker.startsWith("In successful attacks the mean final attacker"));

    // With one attacker and no defenders, every trial is a capture, credited at index 1 of
    // attackerNumber.
    press("CLEAR ALL");
    press("ADD ATTACKER");
    start("30");
    assertEquals("30 captures in 30 attempts (100.0 % ) ", combat.summary);
    assertEquals(30, combat.attackerNumber[1]);
  }

  @Test
  public void badTrialCountRunsAThousand() {
    // Unparsable text falls back to 1000 trials and rewrites the field.
    start("many");
    assertEquals(1000, combat.totalAttemptsCumulative);
    assertEquals("1000", combat.trials.getText());
    // 100002 is also rejected, but 100001 runs in full: 2000 + 100001 = 102001. So the upper limit
    // lies between the two.
    start("100002");
    assertEquals(2000, combat.totalAttemptsCumulative);
    assertEquals("1000", combat.trials.getText());
    start("100001");
    assertEquals(102001, combat.totalAttemptsCumulative);
  }

  @Test
  public void fullyBombardedDefendersFightWithOneHitpointAsElite() {
    // Index 0 makes a 1 HP attacker, so one lost round ends its attack.
    combat.attackHP.setSelectedIndex(0);
    press("ADD ATTACKER");
    press("ADD DEFENDER");
    press("Set fully bombarded");
    Unit defender = (Unit) combat.defenders.get(0);
    assertEquals(1, defender.getHitpoint());
    assertEquals(5, defender.getExperience());

    // The attacker wins the first round and would lose the second: only a 1 HP defender falls.
    combat.rand = draws(0f, 0.99f);
    start("1");
    assertEquals("1 captures in 1 attempts (100.0 % ) ", combat.summary);
  }

  @Test
  public void clearResultsKeepsTheUnitsAndClearAllEmptiesEverything() {
    // CLEAR RESULTS resets every counter and text field but keeps both unit lists.
    press("ADD ATTACKER");
    press("ADD DEFENDER");
    start("50");
    press("CLEAR RESULTS");
    assertEquals(1, combat.attackers.size());
    assertEquals(1, combat.defenders.size());
    assertEquals(Arrays.asList(0, 0, 0, 0, 0), Arrays.asList(combat.totalWins,
        combat.totalAttemptsCumulative, combat.survivingAttacker, combat.survivingDefender,
        combat.retreatingAttacker));
    assertEquals(0, capturesByPosition());
    // Concatenating the five texts checks that all of them are empty in one assertion.
    assertEquals("", combat.summary + combat.survAttack + combat.survDefend + combat.retrAttack
        + combat.finalAttacker);

    // Totals restart from zero after clearing, so this reads 50, not 100.
    start("50");
    assertEquals(50, combat.totalAttemptsCumulative);
    press("CLEAR ALL");
    assertTrue(combat.attackers.isEmpty() && combat.defenders.isEmpty());
    assertEquals(0, combat.totalAttemptsCumulative + combat.totalWins + capturesByPosition());
    assertEquals("", combat.summary + combat.finalAttacker);
  }

  @Test
  public void modifiedDefenceAddsEachBonusAsAFractionOfThePower() {
    // With power 2, a second argument of 0 or 1 gives 2.2, 2 gives 3.2, and a third argument of 1
    // gives 2.5. Each result is the power plus multiples of it. The tolerance absorbs float error
    // in values such as 2.2.
    assertEquals(7.5f, combat.modifydefence((byte) 3, (byte) 3, (byte) 2, (byte) 1, (byte) 1), 1e-5f);
    assertEquals(2.2f, combat.modifydefence((byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 0), 1e-5f);
    assertEquals(2.2f, combat.modifydefence((byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 0), 1e-5f);
    assertEquals(3.2f, combat.modifydefence((byte) 2, (byte) 2, (byte) 0, (byte) 0, (byte) 0), 1e-5f);
    assertEquals(6f, combat.modifydefence((byte) 2, (byte) 4, (byte) 3, (byte) 0, (byte) 0), 1e-5f);
    assertEquals(2.5f, combat.modifydefence((byte) 2, (byte) 0, (byte) 1, (byte) 0, (byte) 0), 1e-5f);
  }

  @Test
  public void theStrongestDefenderFightsFirst() {
    // Draws of 0 let the single attacker win every round, and it fights once, so exactly one
    // defender falls. The defender removed is power 2 with 4 HP, and the rest stay ordered 3 then
    // 1. Order is therefore not by power alone.
    combat.defenders.add(unit(1, 3, 3, 0, 0));
    combat.defenders.add(unit(2, 4, 3, 0, 0));
    combat.defenders.add(unit(3, 2, 3, 0, 0));
    combat.attackers.add(unit(2, 4, 3, 0, 0));
    combat.rand = draws(0f);
    combat.takeTown();
    assertEquals(2, combat.defendersTrial.size());
    Unit next = (Unit) combat.defendersTrial.get(0);
    Unit last = (Unit) combat.defendersTrial.get(1);
    assertEquals(Arrays.asList(3, 1), Arrays.asList((int) next.getPower(), (int) last.getPower()));
  }

  @Test
  public void aFastAttackerOnItsLastHitpointWithdrawsAtMostOnce() {
    // Arguments: power 2, 1 HP, veteran experience 4, fast.
    Unit attacker = unit(2, 1, 4, 1, 0);
    Unit defender = unit(2, 3, 3, 0, 0);
    combat.rand = draws(0.57f);
    combat.attack(attacker, defender);
    // The 0.57 draw escapes and 0.59 does not. Both units keep their hitpoints, and
    // retreatingAttacker counts withdrawals across every attack call on this Combat.
    assertEquals("veteran against regular escapes below 0.58", 1, combat.retreatingAttacker);
    assertEquals(1, attacker.getHitpoint());
    assertEquals(3, defender.getHitpoint());

    // The escape fails, then the attacker wins every round: no second withdrawal.
    combat.rand = draws(0.59f, 0f);
    combat.attack(attacker, defender);
    assertEquals(1, combat.retreatingAttacker);
    assertEquals(0, defender.getHitpoint());

    // The same draws of 0 against a fast defender leave the counter at 1.
    Unit fastDefender = unit(2, 3, 3, 1, 0);
    combat.rand = draws(0f);
    combat.attack(unit(2, 1, 4, 1, 0), fastDefender);
    assertEquals("no withdrawal from a fast defender", 1, combat.retreatingAttacker);
    assertEquals(0, fastDefender.getHitpoint());
  }

  @Test
  public void aDefenderThatKillsItsAttackerIsPromotedByTheChancesInTheCode() {
    // Every draw is 0.99, so each 1 HP attacker loses and the defender wins.
    combat.rand = draws(0.99f);
    Unit conscript = unit(2, 2, 2, 0, 1);
    combat.attack(unit(2, 1, 2, 0, 0), conscript);
    // A promotion adds one to both hitpoints and experience: 2 and 2 become 3 and 3.
    assertEquals("militaristic conscript always", Arrays.asList(3, 3),
        Arrays.asList((int) conscript.getHitpoint(), (int) conscript.getExperience()));

    Unit regular = unit(2, 2, 3, 0, 0);
    combat.attack(unit(2, 1, 2, 0, 0), regular);
    assertEquals("failed roll", 3, regular.getExperience());
    // A failed roll sets the flag, and the next win then promotes for certain and clears it.
    assertTrue(regular.getPromotionFlag());
    combat.attack(unit(2, 1, 2, 0, 0), regular);
    assertEquals("next win is certain", Arrays.asList(3, 4),
        Arrays.asList((int) regular.getHitpoint(), (int) regular.getExperience()));
    assertFalse(regular.getPromotionFlag());

    // The 0.99 decides the one round the 1 HP attacker fights, and the following 0 is the
    // promotion roll.
    combat.rand = draws(0.99f, 0f);
    Unit veteran = unit(2, 2, 4, 0, 0);
    combat.attack(unit(2, 1, 2, 0, 0), veteran);
    assertEquals("veteran roll below 0.125", 5, veteran.getExperience());

    combat.rand = draws(0.99f, 0f);
    Unit elite = unit(2, 2, 5, 0, 1);
    combat.attack(unit(2, 1, 2, 0, 0), elite);
    // An elite unit keeps its values, and its flag stays false even with draws that promote a
    // veteran.
    assertEquals("elite never", Arrays.asList(2, 5),
        Arrays.asList((int) elite.getHitpoint(), (int) elite.getExperience()));
    assertFalse(elite.getPromotionFlag());
  }

  @Test
  public void statGivesTheMeanAndSampleVarianceOfTheCapturingPosition() {
    // Indices are positions and values are counts, so positions 1, 1, 3, 3 give a mean of 2.
    // Squared deviations sum to 4, and dividing by n-1 = 3 gives 1.33.
    combat.stat(new int[] {0, 2, 0, 2});
    assertTrue(combat.finalAttacker, combat.finalAttacker.contains("number 2.0\n"));
    assertTrue(combat.finalAttacker, combat.finalAttacker.contains("variance : 1.33\n"));
  }
}

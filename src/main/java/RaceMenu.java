/*
 * Runs the menu screens around a race as a state machine: name entry, colour choice, loading,
 * intro tips, ready, heat briefings and end-of-race results. paint does the per-frame work. It
 * applies a state queued by changeState, composes background, logo, text and enabled buttons into
 * the back buffer, and blits that at (110,13). It then draws the side-panel buttons and, in
 * STATE_LOADING, starts the engine's loading. mouseDown marks a pressed slot through buttonDown,
 * and buttonUp acts on a slot for the current state by queuing another state or handing
 * engine.state to the game. showMenu makes this screen the engine's state again, and finishHeat
 * picks the result screen from the player's outcome.
 */
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.net.Socket;

import app.graphics.Sprite;
import lorvalio.graphics.PixelBuffer;

class RaceMenu
extends GameScreen {

  RaceGame game;
  /**
   * The game's back buffer; every screen element is composed here before one blit to the window.
   */
  PixelBuffer buffer;
  Socket socket;
  boolean connected = false;
  
  Sprite background;
  Sprite nameImage;
  CommandConsole textRenderer;
  Sprite menuItem;
  /**
   * Indexed [slot][frame]: slots 0..2 are the panel buttons and slot 3 the full-screen button, and
   * frame 0 is up while frame 1 is pressed.
   */
  Sprite buttons[][] = new Sprite[4][2];
  Sprite panel;
  /**
   * Scratch buffer the size of the panel, redrawn from panel on every drawButtons call so old
   * button frames are erased.
   */
  PixelBuffer panelBuffer;
  Sprite typeField;
  Sprite guideButtons;
  Sprite chooseColor;
  Sprite introLogo;
  Point chooseColorOffset;
  Point introLogoOffset;
  
  boolean allowTwoPlayer = false;
  int userId = 0;

  Point fullKnapOffset;

  /**
   * These values index the rows of messages and buttonLabels, so the constants and both tables
   * must keep the same order.
   */
  static final int STATE_NAME = 0;
  static final int STATE_START = 1;
  static final int STATE_COLOR = 2;
  static final int STATE_LOADING = 3;
  static final int STATE_INTRO = 4;
  static final int STATE_READY = 5;
  static final int STATE_OUT = 6;
  static final int STATE_FINISH = 7;
  static final int STATE_HIGHSCORE = 8;
  static final int STATE_HEAT1 = 9;
  static final int STATE_HEAT2 = 10;
  static final int STATE_HEAT3 = 11;
  static final int STATE_HEAT4 = 12;
  String backLabel = "Tilbage";
  /**
   * Rows are shown one entry per 11-pixel line from y 12, so the six leading empty strings push
   * most texts down to y 78; the loading row has none and starts at the top. Tokens %p, %o and %t
   * are filled in by formatText.
   */
  final String messages[][] = {
			       {"", "", "", "", "", "", "Skriv dit navn"}, // STATE_NAME
			       {"", "", "", "", "", "", "Start spillet"}, // STATE_START
			       {"", "", "", "", "", "", "Vælg om du vil spille Rød eller Gul."}, // STATE_COLOR
			       {"Knasbolles Crazy Carts indlæser.", "", "Vent et øjeblik."}, // STATE_LOADING
			       {"", "", "", "", "", "", "Er du parat til at køre derudad?",
			        "", "Hvis det er første gang, du skal ind og race",
				"med Knasbolles Crazy Carts, kan det godt tage",
  				"nogle minutter at downloade spillet. Hvor",
				"mange minutter afhænger af, hvor hurtigt",
				"din Internetforbindelse er. Når du har",
				"downloaded spillet en gang, vil det gå",
				"hurtigere næste gang."}, // STATE_INTRO
			       {"", "", "", "", "", "", "Kør dig i stilling", "",
			        "Den første bane får du lov til at køre alene.",
				"Her gælder det for alle deltagere om at køre",
				"banen igennem så hurtigt som muligt.",
				"Den, der kører banen på den bedste tid,",
				"får lov til at starte forrest i det første heat.",
				"", "Er du parat til start?"}, // STATE_READY
			       {"", "", "", "", "", "", "Ak ja, her må man sande, at intet varer evigt,",
			        "uanset hvor godt det er...", "Du nåede ikke ind som en af de tre bedste i",
				"dette heat og udgår dermed af løbet.",
				"", "Men hvis du stadig er frisk på at brænde noget",
				"virtuelt dæk af på Knasbolles Crazy Carts bane, er",
				"du meget velkommen til at tage et spil mere.",
				"Og hvem ved?", "Måske går det meget bedre næste gang!"}, // STATE_OUT
			       {"", "", "", "", "", "", "Flot kørt.", "",
			        "Du kom ind som en af løbets tre hurtigste kørere.",
				"Din tid blev på %t minutter.",
				"Det er desværre ikke nok til at få dig på highscoren.",
				"", "Men hvis du stadig er frisk på at brænde noget",
				"virtuelt dæk af på Knasbolles Crazy Carts bane, er du",
				"meget velkommen til at tage et spil mere.",
				"Og hvem ved?", "Måske går det endnu bedre næste gang..."}, // STATE_FINISH
			       {"", "", "", "", "", "", "Flot kørt.", "",
			        "Du kom ind som en af løbets tre hurtigste kørere.",
				"Din tid blev på %t minutter.",
				"Det er nok til at få dig på highscoren - Tillykke!",
				"Hvis du stadig er frisk på at brænde noget dæk",
				"af på Knasbolles Crazy Carts bane, er du meget",
				"velkommen til at tage et spil mere.",
				"Og hvem ved?", "Måske går det endnu bedre næste gang..."}, // STATE_HIGHSCORE
			       {"", "", "", "", "", "", "Du kom ind med omgangstiden %o og starter",
			        "dermed i %p. position i første heat. ", "",
				"For at nå videre til næste heat, skal du",
				"være blandt de tre bedste i dette løb.",
				"", "Ready? - Steady? - Go!"}, // STATE_HEAT1
			       {"", "", "", "", "", "", "Du kom ind med omgangstiden %o og starter",
			        "dermed i %p. position ved andet heat. ", "",
                                "For at nå videre næste heat, skal du være",
				"blandt de tre bedste i dette løb.",
			        "", "Ready? - Steady? - Go!"}, // STATE_HEAT2
			       {"", "", "", "", "", "", "Du kom ind med omgangstiden %o og starter",
			        "dermed i %p. position i tredie heat. ", "",
				"For at nå videre til næste heat, skal du",
				"være blandt de tre bedste i dette løb.",
				"", "Ready? - Steady? - Go!"}, // STATE_HEAT3
			       {"", "", "", "", "", "", "Du kom ind med omgangstiden %o og starter",
			        "dermed i %p. position ved fjerde heat. ", "",
				"For at komme på highscoren, skal du være",
				"blandt de tre bedste i dette løb.",
				"", "Ready? - Steady? - Go!"} // STATE_HEAT4
			     };
  
  /**
   * Pages 1..6 of the intro screen, shown when tipIndex is 1..6; page 0 is the STATE_INTRO row of
   * messages.
   */
  final String tips[][] = {
			   {"", "", "", "", "", "", "Gamepad", "", "Til venstre kan du følge din tid i dette",
			    "heat, og du kan se billeder af de tre", "bedst placerede. Din fart ses på",
			    "speedometret. Hvis du vil se spillet i",
			    "fuldskærm, så tryk på knappen til venstre."}, // 0
			   {"", "", "", "", "", "", "Gamepad", "", "Nederst i den sorte bjælke kan du følge",
			    "med i kørernes placering på banen.",
                            "På knapperne til højre kan du pause,",
			    "slukke for lyden eller afbryde spillet",
			    "undervejs."}, // 1
			   {"", "", "", "", "", "", "Styretaster"}, // 2
			   {"", "", "", "", "", "", "Oliepletter og dæk på banen", "",
			    "Kører du ind i banderne eller i dækkene",
			    "på banen, mister du fart og får dermed en",
                            "dårligere tid. Pas også på oliepletterne.",
                            "Kører du over dem, risikerer",
			    "du at skride ud og miste herredømmet",
                            "over go-carten."}, // 3
			   {"", "", "", "", "", "", "Kør hurtigere med Nitro", "",
			    "Du være heldig at finde Nitro.",
			    "Det er et ekstra stærkt",
			    "brændstof, som får bilen til at køre",
                            "med dobbelt fart i 10 sekunder.",
                            "Tank Nitro ved at køre hen over flasken."}, // 4
			   {"", "", "", "", "", "", "Vindertips", "", "Hold speederen i bund.",
			    "Tag svingene i så bred en kurve som", 
			    "muligt. Undgå at køre ind i dæk,",
			    "bander eller andre biler.", "",
			    "Husk: Du kommer kun på highscoren,",
                            "hvis du gennemfører alle baner"} // 5
			 };
  
  /**
   * Entry i is drawn in button slot i, so empty strings only hold a slot's place: "Start" stays in
   * the bottom slot 2. paint disables those empty slots. The loading row is empty, so no button
   * sprite is drawn before loadSprites has loaded menuItem.
   */
  final String buttonLabels[][] = {
				   {"OK"}, // STATE_NAME
	  			   {"Start spillet", backLabel}, // STATE_START
				   {"Rød", "Gul", backLabel}, // STATE_COLOR
				   {}, // STATE_LOADING
				   {"", "Næste tip", "Start"}, // STATE_INTRO
				   {"", "", "Start"}, // STATE_READY
				   {"", "", "Tilbage"}, // STATE_OUT
				   {"", "", "Tilbage"}, // STATE_FINISH
				   {"", "", "Tilbage"}, // STATE_HIGHSCORE
				   {"", "", "Videre"}, // STATE_HEAT1
				   {"", "", "Videre"}, // STATE_HEAT2
				   {"", "", "Videre"}, // STATE_HEAT3
				   {"", "", "Videre"} // STATE_HEAT4
				 };

  /**
   * Starting in STATE_LOADING makes the first paint trigger loading.
   */
  int state = STATE_LOADING;

  /**
   * -1 means no change is pending; otherwise paint adopts this value at its start.
   */
  int nextState = -1;
  int focusIndex = 0;
  int lastKey = -1;
  long lastTime = -1;

  final int MAX_LINES = 100;
  /**
   * Scroll-back buffer filled from the end by addLine; the oldest line is at index 0 and unused
   * entries are null.
   */
  String lines[] = new String[MAX_LINES];
  
  /**
   * Entries 0..2 are the panel buttons and entry 3 is the full-screen button. Each value is 0 or 1
   * and picks the sprite frame, set by buttonDown and cleared by buttonUp.
   */
  int[] buttonStates = new int[4];
  /**
   * Recomputed by every paint and read by mouseDown. Only three slots exist, so no buttonLabels
   * row may have more than three entries.
   */
  boolean[] buttonEnabled = new boolean[] { true, true, true };

  String statusText;
  int statusValue;
  String resultText;
  long resultTime = -1;
  int tipIndex = 0;

  /**
   * Only name entry reacts to keys; every other state swallows them by returning true.
   */
  public final boolean keyDown(Event event, int keycode) {
    switch (state) {
    case STATE_NAME:
	    if (keycode == '\n' && textRenderer.getText().length() != 0)
		changeState(STATE_COLOR); // Gå til næste skærmbillede
	    // The key is forwarded even after Enter has queued STATE_COLOR, because the state switch
	    // is deferred to the next paint.
	    textRenderer.handleKey(keycode);
	    return true;
    }
    return true;
  }

  /**
   * Shifts every line up one place, dropping lines[0], and puts s last, so the newest line is
   * always at MAX_LINES - 1.
   */
  private void addLine(String s) {
    System.arraycopy(lines, 1, lines, 0, MAX_LINES - 1);
    lines[MAX_LINES - 1] = s;
  }
  
  /**
   * Builds all sprites needed before loading: the text renderer and font, the panel button frames
   * and the panel cut from the scoreboard image. loadProgress is bumped twice, with a repaint
   * after each, to show progress. Sprites for the later screens are loaded by loadSprites.
   */
  RaceMenu(GameEngine engine) {
    super(engine);
    engine.playMenuMusic();
    // A missing or non-numeric parameter throws and leaves the default; only a nonzero number
    // enables two-player.
    try {
      allowTwoPlayer = Integer.valueOf(engine.getParameter("AllowTwoPlayer")).intValue() != 0;
    } catch (Exception e1) { }
    // userId stays 0 on failure, and 0 later sends the player to name entry instead of colour
    // choice.
    try {
      userId = Integer.valueOf(engine.getParameter("UserID"));
    } catch (Exception e1) { }
    game = engine.game;
    buffer = game.backBuffer;
    background = new Sprite(engine.guiBackground, engine);
    textRenderer = new CommandConsole(game, game.hudBuffer);
    textRenderer.transparentBackground = true;
    textRenderer.letterSpacing = 1;
    textRenderer.readOnly = true;
    textRenderer.loadFont("gfx/Font_menuitem_Bold.gif");
    engine.loadProgress++;
    engine.repaint();
    textRenderer.maxLength = 18;
    // The name field is limited to 18 characters and starts with the UserName parameter.
    textRenderer.setText(engine.getParameter("UserName"));
    nameImage = new Sprite(game.hudBuffer.width, game.hudBuffer.height, game.hudBuffer.drawPixels);
    SpriteBank bank = loader.loadSprite("sprites/select_buttons.sprite");
    engine.loadProgress++;
    engine.repaint();
    // Tilføj knapper til skærmbilledet
    buttons[0][0] = bank.getFrameImage(bank.findGroup("top_knap"), 0);
    buttons[0][1] = bank.getFrameImage(bank.findGroup("top_knap"), 1);
    buttons[1][0] = bank.getFrameImage(bank.findGroup("midt_knap"), 0);
    buttons[1][1] = bank.getFrameImage(bank.findGroup("midt_knap"), 1);
    buttons[2][0] = bank.getFrameImage(bank.findGroup("bund_knap"), 0);
    buttons[2][1] = bank.getFrameImage(bank.findGroup("bund_knap"), 1);
    buttons[3][0] = bank.getFrameImage(bank.findGroup("full_knap"), 0);
    buttons[3][1] = bank.getFrameImage(bank.findGroup("full_knap"), 1);
    fullKnapOffset = bank.getFrameOffset(bank.findGroup("full_knap"), 0, 0);
    guideButtons = bank.getFrameImage(bank.findGroup("guide_buttons"), 0);
    // Klip panelet ud af scoreboard-billedet
    Sprite temp = new Sprite(engine.scoreboardImage, engine);
    // Drawing the scoreboard at (-450,-131) into a 43x113 buffer copies the region from (450,131);
    // drawButtons blits the panel back to that same screen position.
    PixelBuffer pbuf = new PixelBuffer(43, 113);
    temp.draw(pbuf, RenderQueue.KINDS[RenderQueue.KIND_COPY], -450, -131, 0);
    panel = new Sprite(pbuf.width, pbuf.height, pbuf.drawPixels);
    panelBuffer = new PixelBuffer(43, 113);
    engine.paintReady(engine.getGraphics());
  }

  void clearLines() {
    for (int i = 0; i < lines.length; i++)
      lines[i] = null;
  }
  
  public boolean mouseUp(Event event, int x, int y) {
    return true;
  }

  /**
   * Breaks s into lines no wider than about 200 pixels of the renderer's font and appends them
   * with addLine. Continuation lines get a three-space indent. A leading newline is kept as a
   * prefix on every piece. s must have at least one character, since its first one is read before
   * trimming.
   */
  void addWrappedLine(String s) {
    String prefix = "";
    if (s.charAt(0) == '\n')
      prefix += '\n';
    s = s.trim();
    while (true) {
      int pxlen = 0;
      int space = 0;
      int wasSpace = 0;
      int startedWord = 0;
      int j = 0;
      boolean first = true;
      for (j = 0; j < s.length(); j++) {
	char l = s.charAt(j);
	pxlen += textRenderer.charWidth(l);
	if (l == ' ') {
	  // Spaces count toward the width but mark a break point only after a word has started, so the
	  // three-space indent of a continuation line is never chosen as the split.
	  if (startedWord != 0) {
	    space = j;
	    wasSpace = 1;
	  }
	  continue;
	} else
	  startedWord = 1;
	// Width is checked only on non-space characters; j stops at the first such character that
	// pushes the total past 199 pixels.
	if (pxlen > 199)
	  break;
      }
      // Linjen deles kun, hvis den er for bred
      if (j < s.length()) {
	// With a space seen before the overflow, the line ends at the last such space. A single
	// overlong word is cut hard at the overflowing character instead.
	if (wasSpace != 0) {
	  addLine(prefix
		  + s.substring(0, space));
	  s = s.substring(space).trim();
	  if (s.length() != 0) {
	    first = false;
	    s = "   " + s;
	  }
	} else {
	  addLine(prefix
		  + s.substring(0, j));
	  s = s.substring(j).trim();
	  if (s.length() != 0) {
	    first = false;
	    s = "   " + s;
	  }
	}
      }
      // first is false only when a split left text over, so the loop runs again on the indented
      // remainder.
      if (!first && startedWord != 0)
	continue;
      if (s.length() > 0)
	addLine(prefix
		+ s);
      break;
    }
  }

  /**
   * Replaces every occurrence of token with value, left to right. The skip is fixed at two
   * characters, so token must be two long, like %p, %o and %t.
   */
  private String replaceToken(String text, String token, String value) {
    int start = 0;
    while (true) {
      int pos = text.indexOf(token, start);
      if (pos == -1)
	return text;
      text = text.substring(0, pos) + value + text.substring(pos + 2);
      // Searching resumes after the inserted value, so a value that itself contains the token is
      // not replaced again.
      start = pos + value.length();
    }
  }

  /**
   * Does the per-frame drawing of the screen and, in STATE_LOADING, also the loading work.
   */
  void paint(Graphics g) {
    // A state queued by changeState takes effect here, at the start of a frame, so one frame never
    // mixes two states' text and buttons.
    if (nextState != -1) {
      state = nextState;
      nextState = -1;
    }
    background.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], 0, 0, 0);
    switch (state) {
    // No break: the colour screen draws the colour picker and then falls through to draw the logo
    // like the other states.
    case STATE_COLOR:
	chooseColor.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 160 + chooseColorOffset.x, 112 + chooseColorOffset.y, 0);
    case STATE_NAME:
    case STATE_START:
    case STATE_READY:
    case STATE_OUT:
    case STATE_FINISH:
    case STATE_HIGHSCORE:
    case STATE_HEAT1:
    case STATE_HEAT2:
    case STATE_HEAT3:
    case STATE_HEAT4:
	introLogo.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 160 + introLogoOffset.x, 32 + introLogoOffset.y, 0);
	break;
    case STATE_INTRO:
	introLogo.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 160 + introLogoOffset.x, 32 + introLogoOffset.y, 0);
	// Page 3 is tips[2], the controls page, whose key labels are drawn here beside the
	// guide-button image at 19-pixel steps.
	if (tipIndex == 3) {
		guideButtons.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 13, 98, 0);
		textRenderer.drawGlyphs(buffer, "= Frem", 65, 98);
		textRenderer.drawGlyphs(buffer, "= Drej mod højre", 65, 117);
		textRenderer.drawGlyphs(buffer, "= Drej mod venstre", 65, 136);
		textRenderer.drawGlyphs(buffer, "= Bak", 65, 155);
		textRenderer.drawGlyphs(buffer, "= Breeeems", 65, 174);
	}
	break;
    }
    if (this.textRenderer.font != null)
     {
       String text[] = messages[state];
       switch (state) {
       case STATE_INTRO:
	   // tipIndex 0 keeps the intro text; 1..6 show tips[0..5].
	   if (tipIndex != 0)
	       text = tips[tipIndex-1];
	   // Page counter, e.g. tipIndex 0 gives "1/7" since tips has 6 rows; it is right-aligned to x
	   // 310 on the same row as the first text line.
	   String tipc = ""+(tipIndex+1)+"/"+(tips.length+1);
	   textRenderer.drawGlyphs(buffer, tipc, 310-textRenderer.textWidth(tipc), 78);
	   break;
       }
       for (int i = 0; i < text.length; i++) {
	 textRenderer.drawGlyphs(buffer, formatText(text[i]), 12, 12 + i * 11);
       }
       boolean[] be = buttonEnabled;
       // All three slots are re-enabled each frame and then narrowed per state below, so a
       // disabled slot never carries over to another state.
       be[0] = be[1] = be[2] = true;
       switch (state) {
       case STATE_NAME:
         // OK appears only once a name has been typed, matching the Enter check in keyDown and
         // buttonUp.
         if (textRenderer.getText().length() == 0)
	   be[0] = false;
	 break;
       case STATE_INTRO:
	 be[0] = false;
	 // Start on the intro screen waits until loadedA is positive, the same condition buttonUp
	 // checks.
	 if (game.loadedA <= 0)
	   be[2] = false;
	 break;
       case STATE_READY:
       case STATE_OUT:
       case STATE_FINISH:
       case STATE_HIGHSCORE:
	 be[0] = be[1] = false;
	 break;
       case STATE_HEAT1:
       case STATE_HEAT2:
       case STATE_HEAT3:
       case STATE_HEAT4:
	 be[0] = be[1] = false;
	 // Heat buttons read loadedA against the heat number: in STATE_HEAT2, state - STATE_HEAT1 is
	 // 1, so "Videre" shows only once loadedA is at least 3. buttonUp does not repeat this check
	 // for the heat states, so this flag and mouseDown are the only gate.
	 if (game.loadedA-1 <= state - STATE_HEAT1)
	   be[2] = false;
	 break;
       }
       // Button y is 125 + i*37 in buffer space, so the slots sit at 125, 162 and 199 with labels
       // right-aligned to x 315.
       for (int i = 0; i < buttonLabels[state].length; i++) {
	 if (be[i]) {
	   menuItem.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 235, 125 + i * 37, 0);
	   String label = buttonLabels[state][i];
	   textRenderer.drawGlyphs(buffer, label, 315 - textRenderer.textWidth(label), 125 + i * 37);
	 }
       }
     }
    switch (state) {
    case STATE_NAME:
	textRenderer.cursorVisible = true;
	// The typed name is rendered with its cursor before nameImage is laid over the type field one
	// pixel lower.
	textRenderer.renderVisibleOpaque();
	typeField.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], 12, 100, 0);
	nameImage.draw(buffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], 12, 101, 0);
	break;
    case STATE_INTRO:
	// Each screen tracks a different counter against a fixed total: intro loadedB of 6, heat 1
	// loadedC of 5, heat 2 loadedD of 4, heat 3 loadedE of 1. Heat 4 has no bar.
	drawProgressBar(game.loadedB, 6, 196);
	break;
    case STATE_HEAT1:
	drawProgressBar(game.loadedC, 5, 196);
	break;
    case STATE_HEAT2:
	drawProgressBar(game.loadedD, 4, 196);
	break;
    case STATE_HEAT3:
	drawProgressBar(game.loadedE, 1, 196);
	break;
    }
    // The composed buffer is placed at (110,13) on screen, which is why mouseDown tests x from 345
    // (235+110) and adds 13 to each slot's y.
    buffer.draw(g, 110, 13, engine);
    drawButtons(g);
    switch (state) {
      case STATE_LOADING:
	{
          // Loading starts only after one frame has been drawn. paint then stays in the loop
          // below, sleeping 200 ms per pass, until loadedB reaches 1.
          engine.startLoading();
	  loadSprites();
	  // Vent til indlæsningen er nået i gang
	  while(engine.game.loadedB < 1) {
	    Thread.currentThread().yield();
	    try {
	      Thread.currentThread().sleep(200);
	    } catch(Exception e) {
	    }
	  }
	  // The queued state is applied on the next paint; a known userId skips name entry and goes to
	  // colour choice.
	  if(userId==0) {
	    changeState(STATE_NAME);
	  } else {
	    changeState(STATE_COLOR);
	  }
	}
	break;
    }
  }

  /**
   * Clears the pressed frame of slot i, then acts on slot i for the current state.
   */
  public void buttonUp(int i) {
    buttonStates[i] = 0;
    // Slot 3, the full-screen button, toggles DirectX mode when it is available and never reaches
    // the state logic.
    if (i == 3) {
	if (engine.isDirectXAvailable())
	    engine.directXEnabled = !engine.directXEnabled;
	return;
    }
    switch (state) {
    case STATE_NAME:
	switch (i) {
	case 0:
	    // The nonempty-name check is repeated here because the slot's enabled flag is only
	    // consulted by mouseDown.
	    if (textRenderer.getText().length() != 0)
		changeState(STATE_COLOR); // Gå til næste skærmbillede
	    break;
	}
	break;
    case STATE_START:
	switch (i) {
	case 0:
	    changeState(STATE_COLOR); // Gå til næste skærmbillede
	    break;
	case 1:
	    changeState(STATE_NAME); // Gå til næste skærmbillede
	    break;
	}
	break;
    case STATE_COLOR:
	switch (i) {
	case 0:
	    // Slot 0 (red) picks player index 0 and slot 1 (yellow) picks index 1.
	    engine.game.playerIndex = 0;
	    changeState(STATE_INTRO); // Gå til næste skærmbillede
	    break;
	case 1:
	    engine.game.playerIndex = 1;
	    changeState(STATE_INTRO); // Gå til næste skærmbillede
	    break;
	case 2:
	    changeState(STATE_NAME); // Gå til næste skærmbillede
	    break;
	}
	break;
    case STATE_INTRO:
	switch (i) {
	case 1:
	    tipIndex++;
	    // Cycles through 7 pages: tipIndex 6 becomes 7 % 7 = 0, back to the intro text.
	    tipIndex%=tips.length+1;
	    break;
	case 2:
	    if(game.loadedA > 0)
	        changeState(STATE_READY); // Gå til næste skærmbillede
	    break;
	}
	break;
    case STATE_READY:
	switch (i) {
	case 2:
	    // Handing engine.state to game stops this menu from being painted until showMenu is
	    // called.
	    game.resetRace();
	    engine.frameDelay = 10;
    	    engine.state = game;
	    break;
	}
	break;
    case STATE_OUT:
    case STATE_FINISH:
    case STATE_HIGHSCORE:
	switch (i) {
	case 2:
	    changeState(STATE_COLOR); // Gå til næste skærmbillede
	    break;
	}
	break;
    case STATE_HEAT1:
    case STATE_HEAT2:
    case STATE_HEAT3:
    case STATE_HEAT4:
	switch (i) {
	case 2:
	    // Each heat screen loads the next level and then gives the engine to the game at the same
	    // frame delay as the ready screen.
	    game.loadLevel();
	    engine.frameDelay = 10;
    	    engine.state = game;
	    break;
	}
	break;
    }
  }

  /**
   * Queues state for the next paint instead of switching at once. Cleanup for the screen being
   * left is chosen from this.state, the state currently shown, not from a still-pending nextState.
   * If several calls come before a paint, the last one wins.
   */
  public void changeState(int state) {
    switch(this.state) {
    case STATE_NAME:
	// Leaving name entry clears the hud panel and hides its cursor.
	game.hudPanel.clear();
	game.hudPanel.cursorVisible = false;
	game.hudPanel.renderVisible();
	break;
    }
    switch(state) {
    case STATE_NAME:
	textRenderer.renderedVersion = 0;
	break;
    // No break: the intro screen restarts at page 0 and then shares the 150 frame delay with the
    // heat screens.
    case STATE_INTRO:
	tipIndex = 0;
    case STATE_HEAT1:
    case STATE_HEAT2:
    case STATE_HEAT3:
    case STATE_HEAT4:
	engine.frameDelay = 150;
	break;
    }
    nextState = state;
  }

  /**
   * Re-enables sound, makes this screen the engine's active state again and restarts menu music.
   * The screen shown is whatever state was last queued.
   */
  void showMenu() {
    engine.sound.setEnabled(true);
    engine.state = this;
    engine.playMenuMusic();
  }

  /**
   * A player who finished goes to STATE_HIGHSCORE when submitScore returns true and to
   * STATE_FINISH otherwise; a player who did not finish gets STATE_OUT. Totals are computed before
   * the score is submitted.
   */
  void finishHeat() {
    if (game.hasPlayerFinished()) {
    	game.computeTotals();
        if (game.submitScore())
          changeState(STATE_HIGHSCORE); // Gå til næste skærmbillede
        else
	  changeState(STATE_FINISH); // Gå til næste skærmbillede
     } else {
       changeState(STATE_OUT); // Gå til næste skærmbillede
     }
  }

  /**
   * Selects frame 1 of slot i for drawButtons; i must be 0..3, the size of buttonStates.
   */
  public void buttonDown(int i) {
    buttonStates[i] = 1;
  }

  /**
   * Fills x from 15 up to done*195/total + 15. For example, loadedB 3 of 6 gives 3*195/6 + 15
   * = 112. total must be nonzero, and done above total fills past the right border at 211.
   */
  void drawProgressBar(int done, int total, int y) {
    int position = ((done * (15 + 180)) / total) + 15;
    // The frame is one pixel wide on all sides, with rows y and y+17 and columns 13 and 211. The
    // fill covers rows y+2..y+15, leaving a one-pixel gap inside the frame.
    for (int x = 13; x < 212; x++) {
      buffer.drawPixels[x + y * buffer.width] = 0; // Top line
      buffer.drawPixels[x + (y+17) * buffer.width] = 0; // Bottom line
    }
    for (int i = y; i < y + 18; i++) {
      buffer.drawPixels[13 + i * buffer.width] = 0; // Left line
      buffer.drawPixels[211 + i * buffer.width] = 0; // Right line
    }
    for (int i = y + 2; i < y + 16; i++) {
      for (int j = 15; j < position; j++) {
        buffer.drawPixels[j + i * buffer.width] = 0x188C96; // Bar filling
      }
    }
  }

  void drawButtons(Graphics g) {
    // Copying the panel first wipes the previous button frames. Slots 0 and 1 share one offset, so
    // their sprites must carry their own placement within the frame.
    panel.draw(panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], 0, 0, 0);
    buttons[0][buttonStates[0]].draw(panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], -1, -13, 0);
    buttons[1][buttonStates[1]].draw(panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], -1, -13, 0);
    buttons[2][buttonStates[2]].draw(panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], -1, 70, 0);
    panelBuffer.draw(g, 450, 131, engine);
    // The full-screen button is drawn only when DirectX is available. It is placed at the centre
    // of the scoreboard image shifted by the full_knap frame offset.
    if (engine.isDirectXAvailable()) {
    	Sprite btn = buttons[3][buttonStates[3]];
	new PixelBuffer(btn.width, btn.height, btn.pixels)
	    .draw(g, (engine.scoreboardImage.getWidth(engine) >> 1) + fullKnapOffset.x, (engine.scoreboardImage.getHeight(engine) >> 1) + fullKnapOffset.y, null);
    }
  }

  /**
   * Loads the sprites for the later screens. The frame delay is 1000 during the load and goes back
   * to 10 afterwards.
   */
  void loadSprites() {
      engine.frameDelay = 1000;
      SpriteBank bank = loader.loadSprite("sprites/menuitem.sprite");
      menuItem = bank.getFrameImage(bank.findGroup("menuitem"), 0);
      bank = loader.loadSprite("sprites/listgui.sprite");
      typeField = bank.getFrameImage(bank.findGroup("typefield"), 0);
      chooseColor = bank.getFrameImage(bank.findGroup("choose_color"), 0);
      chooseColorOffset = bank.getFrameOffset(bank.findGroup("choose_color"), 0, 0);
      introLogo = bank.getFrameImage(bank.findGroup("intro_logo"), 0);
      introLogoOffset = bank.getFrameOffset(bank.findGroup("intro_logo"), 0, 0);
      engine.frameDelay = 10;
  }

  /**
   * Hit-tests only the enabled slots of the current state, each 16 pixels tall: slot 1 spans y
   * 175..190 and x 346..429. The first hit is recorded in engine.pressedButton and shown pressed;
   * misses do nothing.
   */
  public boolean mouseDown(Event event, int x, int y) {
    int i;
    for (i = 0; i < buttonLabels[state].length; i++) {
    	if (buttonEnabled[i] && x > 345 && x < 430 && y >= 125 + i * 37 + 13 &&
           y < 125 + i * 37 + 16 + 13) {
		engine.pressedButton = i;
		buttonDown(i);
		break;
    	}
    }
    return true;
  }

  /**
   * Runs on every displayed line each frame, so the player's place, lap time and final time are
   * read fresh from the game. The place is 1-based, so findPlayerPlace 0 shows 1.
   */
  private String formatText(String text) {
    text = replaceToken(text, "%p", ""+(game.findPlayerPlace()+1));
    text = replaceToken(text, "%o", ""+game.getPlayerTimeText());
    text = replaceToken(text, "%t", ""+game.getFinalTimeText());
    return text;
  }

  void cleanup() {
  }

}

/*
 * Base for the game's screens: it holds the engine and its sprite cache, and every input and focus
 * handler returns false unless a subclass overrides it. paint is its only abstract member, so each
 * concrete screen must draw itself.
 */
import java.awt.Event;
import java.awt.Graphics;

// Ecran du jeu : recoit les evenements et se dessine.
abstract class GameScreen
{
	GameEngine engine;
	SpriteCache loader;

	public boolean mouseMove(Event event, int x, int y)
	{
		return false;
	}

	public boolean mouseExit(Event event, int x, int y)
	{
		return false;
	}

	public boolean keyDown(Event event, int key)
	{
		return false;
	}

	public boolean lostFocus(Event event, Object argument)
	{
		return false;
	}

	public boolean gotFocus(Event event, Object argument)
	{
		return false;
	}

	public boolean mouseEnter(Event event, int x, int y)
	{
		return false;
	}

	/**
	 * The sprite cache is taken here, so a subclass constructor can load sprites as soon as
	 * super(engine) returns.
	 */
	GameScreen(GameEngine engine)
	{
		this.engine = engine;
		loader = engine.spriteCache;
	}

	public boolean mouseUp(Event event, int x, int y)
	{
		return false;
	}

	abstract void paint(Graphics graphics);

	public void buttonDown(int value) {}

	public void onShow() {}

	public void buttonUp(int command) {}

	public boolean keyUp(Event event, int key)
	{
		return false;
	}

	public boolean mouseDown(Event event, int x, int y)
	{
		return false;
	}

	public boolean mouseDrag(Event event, int x, int y)
	{
		return false;
	}

	void prepareFrame() {}
}

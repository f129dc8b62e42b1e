package mtime.game;

import javax.microedition.media.Manager;

final class MusicThread extends Thread
{
	private final GameScreen canvas;

	MusicThread(GameScreen game)
	{
		this.canvas = game;
	}

	public final void run()
	{
		// The player is switched when the state changes, or when the current state's track plays
		// only once. A track that loops forever keeps playing.
		if ( ( GameScreen.getCurrentState(canvas) != GameScreen.getNextState(canvas) ) || ( GameText.levelFlags[GameScreen.getCurrentState(canvas)] != -1 ) )
		{
			canvas.setPlaying( false );
			GameScreen.setCurrentState(canvas, GameScreen.getNextState(canvas));
			canvas.currentPlayer = canvas.players[GameScreen.getCurrentState(canvas)];
		}

		try
		{
			// Only state 0 builds its player on demand. Other states use whatever player is
			// already stored in players[].
			if ( ( GameScreen.getCurrentState(canvas) == 0 ) && ( canvas.currentPlayer == null ) )
			{
				canvas.players[GameScreen.getCurrentState(canvas)] = Manager.createPlayer( this.getClass().getResourceAsStream( "/picture/bg.mid" ), "audio/midi");
				canvas.players[GameScreen.getCurrentState(canvas)].setLoopCount( GameText.levelFlags[GameScreen.getCurrentState(canvas)] );
				canvas.players[GameScreen.getCurrentState(canvas)].realize();
				canvas.players[GameScreen.getCurrentState(canvas)].prefetch();
				canvas.currentPlayer = canvas.players[GameScreen.getCurrentState(canvas)];
			}
			// This is skipped when player creation throws, so a missing or bad resource leaves the
			// music stopped without any error.
			canvas.setPlaying( true );
		}
		catch (Exception e)
		{
		}
	}
}

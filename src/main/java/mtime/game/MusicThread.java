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
		// The player is switched when the track changes, or when the current track plays only
		// once. A track that loops forever keeps playing.
		if ( ( GameScreen.getCurrentTrack(canvas) != GameScreen.getNextTrack(canvas) ) || ( GameText.loopCounts[GameScreen.getCurrentTrack(canvas)] != -1 ) )
		{
			canvas.setPlaying( false );
			GameScreen.setCurrentTrack(canvas, GameScreen.getNextTrack(canvas));
			canvas.currentPlayer = canvas.players[GameScreen.getCurrentTrack(canvas)];
		}

		try
		{
			// Only track 0 builds its player on demand. Other tracks use whatever player is
			// already stored in players[].
			if ( ( GameScreen.getCurrentTrack(canvas) == 0 ) && ( canvas.currentPlayer == null ) )
			{
				canvas.players[GameScreen.getCurrentTrack(canvas)] = Manager.createPlayer( this.getClass().getResourceAsStream( "/picture/bg.mid" ), "audio/midi");
				canvas.players[GameScreen.getCurrentTrack(canvas)].setLoopCount( GameText.loopCounts[GameScreen.getCurrentTrack(canvas)] );
				canvas.players[GameScreen.getCurrentTrack(canvas)].realize();
				canvas.players[GameScreen.getCurrentTrack(canvas)].prefetch();
				canvas.currentPlayer = canvas.players[GameScreen.getCurrentTrack(canvas)];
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

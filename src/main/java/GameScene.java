/**
 * Contract through which the canvas forwards lifecycle, key, update and render calls to the active
 * scene.
 */
public interface GameScene {
	public void onEnter();
	
	public void onExit();
	
	public void onPause();
	
	public void onResume();
	
	public void update();
	
	public void onKeyReleased(int keyCode);
	
	public void onKeyPressed(int keyCode);
	
	public void render(Renderer g2d);
}

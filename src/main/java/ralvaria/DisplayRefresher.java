package ralvaria;

/**
 * Redraws the vector map after a display setting changes (ActionThread 10, "Reload Current
 * Map"). Map elements take their colours when a tile is parsed, so the loaded tiles are dropped
 * and built again from the cache with the new settings, and the off-screen map is drawn again.
 */
public final class DisplayRefresher {

	protected static void refresh() {
		Tile.clearAll();
		RouteRenderer.markDirty();
	}
}

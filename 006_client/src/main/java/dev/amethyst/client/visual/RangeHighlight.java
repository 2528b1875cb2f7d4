package dev.amethyst.client.visual;

import dev.amethyst.client.util.ChatOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Hitboxes' "in your reach" colouring: which entities are within the player's reach, and the
 * overlay values used while such an entity is drawn.
 */
public final class RangeHighlight {

	/** While set, overlay values are rewritten by {@link #stripMarker} and {@link #replaceOverlay}. */
	public static boolean active;

	/** How many marked values have been stripped. */
	public static int appliedCount;

	private RangeHighlight() {}

	/** Packed overlay with u = 0 and v = 0. */
	public static final int HIGHLIGHT_OVERLAY = OverlayTexture.pack(0, 0);

	/**
	 * True when the target's bounding box is within the player's reach, measured from the eye.
	 * Non-players only count when the mobs option is on.
	 */
	public static boolean isInReach(LivingEntity target) {
		Hitboxes h = Hitboxes.currentInstance();
		Player player = Minecraft.getInstance().player;
		// Never true for the local player itself, for dead targets, or while no player exists.
		if (h == null || !h.isInRangeEnabled() || player == null || target == player
				|| !target.isAlive()) {
			return false;
		}

		if (!(target instanceof Player) && !h.isInRangeMobsEnabled()) {
			return false;
		}

		double subjectRange = ChatOverlay.getReach(player);
		Vec3 eye = player.getEyePosition();
		// Squared distances avoid a square root. For example, reach 3 allows up to 9. The distance
		// runs from the eye to the box's nearest point, so it is 0 when the eye is inside the box.
		return target.getBoundingBox().distanceToSqr(eye) <= subjectRange * subjectRange;
	}

	/**
	 * While active, removes the marker (10 in the upper 16 bits) and counts it.
	 */
	public static int stripMarker(int packedUv) {
		// The unsigned shift keeps the top bit from sign-extending. For example, 0x000A0005
		// becomes 0x0005 and is counted, while 0x000B0005 is returned unchanged.
		if (active && packedUv >>> 16 == 10) {
			appliedCount++;
			return packedUv & 0xFFFF;
		}

		return packedUv;
	}

	/** While active, replaces the overlay with {@link #HIGHLIGHT_OVERLAY}. */
	public static int replaceOverlay(int overlay) {
		// While active, the incoming overlay is ignored entirely.
		return active ? HIGHLIGHT_OVERLAY : overlay;
	}

	/** The reach colour, or 0 when reach colouring is off. */
	public static int reachColour() {
		Hitboxes h = Hitboxes.currentInstance();
		return h != null && h.isInRangeEnabled() ? h.getInRangeColour() : 0;
	}

	/** Per-entity in-reach flag. */
	public interface InRangeAccess {
		boolean amethyst$inRange();

		void amethyst$setInRange(boolean inRange);
	}
}

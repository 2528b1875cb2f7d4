package dev.amethyst.client.modules;

import dev.amethyst.client.helper.ClientHooks;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4608;

/**
 * Helpers for hitbox rendering: the in range predicate, the active flag, the colour unpack and
 * the reach colour.
 */
public final class HitboxHelper
{
	private HitboxHelper()
	{
	}

	/** Packed overlay coordinates (0, 0). */
	public static final int WHITE = class_4608.method_23625(0, 0);

	/** Accessor for an entity's in range flag. */
	public interface InRangeAccess
	{
		boolean amethyst$inRange();
		void amethyst$setInRange(boolean inRange);
	}

	/**
	 * Whether a living entity is within the client player's reach, measured from the player's
	 * eyes to the entity's bounding box.
	 */
	public static boolean shouldHighlight(class_1309 entity)
	{
		Hitboxes m = Hitboxes.getActiveModule();
		if(m == null || !m.isInRangeEnabled())
			return false;
		class_1657 player = class_310.method_1551().field_1724;
		// Never true for the client player itself, a dead entity, or when there is no player.
		if(player == null || entity == player || !entity.method_5805())
			return false;
		if(!(entity instanceof class_1657) && !m.areMobsInRange())
			return false;
		// Both sides are squared, so a reach of 3 is compared against 9.
		double reach = ClientHooks.getSwingProgress(player);
		class_238 box = entity.method_5829();
		class_243 eye = player.method_33571();
		return box.method_49271(eye) <= reach * reach;
	}

	/** While active, colours tagged with 0xA in their high 16 bits are reduced to their low
	 *  16 bits and counted. */
	public static int unpackSpecialColour(int colour)
	{
		// Only colours whose top 16 bits are exactly 0x000A match. For example, 0x000A1234 becomes
		// 0x1234 and remapCount goes up by 1. Negative colours never match.
		if(!active || (colour >>> 16) != 0xA)
			return colour;
		remapCount++;
		return colour & 0xFFFF;
	}

	/** While active, returns {@link #WHITE} in place of the given value. */
	public static int overrideColour(int colour)
	{
		return active ? WHITE : colour;
	}

	/** The reach colour for the active render pass. */
	public static int getReachColour()
	{
		Hitboxes m = Hitboxes.getActiveModule();
		// 0 when in range colouring is off or the module is inactive.
		return m == null || !m.isInRangeEnabled() ? 0 : m.getInRangeColour();
	}

	/**
	 * Read by unpackSpecialColour and overrideColour; callers set and clear it.
	 */
	public static boolean active;

	/** How many colours {@link #unpackSpecialColour} has remapped. */
	public static int remapCount;
}

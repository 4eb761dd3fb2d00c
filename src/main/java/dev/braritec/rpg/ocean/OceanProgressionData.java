/*
 * Holds one player's ocean progression as an immutable, range-checked value that saves through
 * CODEC and travels over the network through a stream codec built from it. Every change goes
 * through copy, which makes a new instance and raises revision; changes that can move the stage
 * get the new stage from stageFor. Regions form a six-bit mask and fronts a three-bit mask, and
 * each kill counter stops at its FRONT_TARGETS entry. The stage leaves DORMANT through awaken or
 * any change that calls stageFor, becomes ATTUNED once both masks are full, and becomes MASTERED
 * once the elder is also defeated.
 */
package dev.braritec.rpg.ocean;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

public record OceanProgressionData(
	int schemaVersion,
	OceanProgressionStage stage,
	int regionMask,
	int frontMask,
	int salvageKills,
	int ruinKills,
	int monumentKills,
	boolean elderDefeated,
	BlockPos lastSurfacePosition,
	long rescueCooldownUntil,
	long salvageRetryUntil,
	long ruinRetryUntil,
	long revision
) {
	/**
	 * Both the codec and the constructor accept only this exact value, so data tagged with any
	 * other schema fails to load.
	 */
	public static final int CURRENT_SCHEMA = 1;
	/**
	 * Six low bits set, one for each region index 0 to 5 checked by hasRegion.
	 */
	public static final int ALL_REGIONS = 63;
	/**
	 * Three low bits set, one for each front index 0 to 2.
	 */
	public static final int ALL_FRONTS = 7;
	/**
	 * Kill targets by front index: 0 is salvage, 1 is ruin, 2 is monument. Each entry is also the
	 * upper bound of its counter in the codec and the constructor.
	 */
	public static final int[] FRONT_TARGETS = new int[]{4, 6, 8};
	/**
	 * A missing optional field decodes to its initial value, an out-of-range value makes decoding
	 * fail, and schema_version is the only required field.
	 */
	public static final Codec<OceanProgressionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(CURRENT_SCHEMA, CURRENT_SCHEMA).fieldOf("schema_version").forGetter(OceanProgressionData::schemaVersion),
		OceanProgressionStage.CODEC.optionalFieldOf("stage", OceanProgressionStage.DORMANT).forGetter(OceanProgressionData::stage),
		Codec.intRange(0, ALL_REGIONS).optionalFieldOf("region_mask", 0).forGetter(OceanProgressionData::regionMask),
		Codec.intRange(0, ALL_FRONTS).optionalFieldOf("front_mask", 0).forGetter(OceanProgressionData::frontMask),
		Codec.intRange(0, FRONT_TARGETS[0]).optionalFieldOf("salvage_kills", 0).forGetter(OceanProgressionData::salvageKills),
		Codec.intRange(0, FRONT_TARGETS[1]).optionalFieldOf("ruin_kills", 0).forGetter(OceanProgressionData::ruinKills),
		Codec.intRange(0, FRONT_TARGETS[2]).optionalFieldOf("monument_kills", 0).forGetter(OceanProgressionData::monumentKills),
		Codec.BOOL.optionalFieldOf("elder_defeated", false).forGetter(OceanProgressionData::elderDefeated),
		BlockPos.CODEC.optionalFieldOf("last_surface_position", BlockPos.ZERO).forGetter(OceanProgressionData::lastSurfacePosition),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("rescue_cooldown_until", 0L).forGetter(OceanProgressionData::rescueCooldownUntil),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("salvage_retry_until", 0L).forGetter(OceanProgressionData::salvageRetryUntil),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("ruin_retry_until", 0L).forGetter(OceanProgressionData::ruinRetryUntil),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L).forGetter(OceanProgressionData::revision)
	).apply(instance, OceanProgressionData::new));
	/**
	 * Because this reuses CODEC, network payloads get the same range checks as saved data.
	 */
	public static final StreamCodec<ByteBuf, OceanProgressionData> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
	private static final OceanProgressionData INITIAL = new OceanProgressionData(
		CURRENT_SCHEMA, OceanProgressionStage.DORMANT, 0, 0, 0, 0, 0, false, BlockPos.ZERO, 0L, 0L, 0L, 0L
	);

	/**
	 * Repeats the codec's range rules so that instances built in code obey them too. The position
	 * is then stored in immutable form.
	 */
	public OceanProgressionData {
		if (schemaVersion != CURRENT_SCHEMA || stage == null || regionMask < 0 || regionMask > ALL_REGIONS
			|| frontMask < 0 || frontMask > ALL_FRONTS || salvageKills < 0 || salvageKills > FRONT_TARGETS[0]
			|| ruinKills < 0 || ruinKills > FRONT_TARGETS[1] || monumentKills < 0 || monumentKills > FRONT_TARGETS[2]
			|| lastSurfacePosition == null || rescueCooldownUntil < 0 || salvageRetryUntil < 0
			|| ruinRetryUntil < 0 || revision < 0) {
			throw new IllegalArgumentException("Invalid ocean progression");
		}
		lastSurfacePosition = lastSurfacePosition.immutable();
	}

	public static OceanProgressionData initial() { return INITIAL; }
	/**
	 * An index outside 0 to 5 returns false instead of being shifted. For example, a mask of 5
	 * (binary 101) gives true for index 2 and false for index 1.
	 */
	public boolean hasRegion(int index) { return index >= 0 && index < 6 && (regionMask & (1 << index)) != 0; }
	public boolean hasFront(int index) { return index >= 0 && index < 3 && (frontMask & (1 << index)) != 0; }
	public int discoveredRegions() { return Integer.bitCount(regionMask); }
	public int completedFronts() { return Integer.bitCount(frontMask); }
	/**
	 * Checks both masks only; whether the elder was defeated plays no part.
	 */
	public boolean readyForElder() { return regionMask == ALL_REGIONS && frontMask == ALL_FRONTS; }
	/**
	 * BlockPos.ZERO is used to mean no position, so a surface recorded at the origin reads as
	 * absent.
	 */
	public boolean hasSurfacePosition() { return !lastSurfacePosition.equals(BlockPos.ZERO); }

	public int frontProgress(int index) {
		return switch (index) {
			case 0 -> salvageKills;
			case 1 -> ruinKills;
			case 2 -> monumentKills;
			default -> 0;
		};
	}

	/**
	 * Only DORMANT changes; any other stage returns the same instance, and revision stays
	 * unchanged.
	 */
	public OceanProgressionData awaken() {
		return stage == OceanProgressionStage.DORMANT ? copy(
			OceanProgressionStage.VOYAGE, regionMask, frontMask, salvageKills, ruinKills, monumentKills,
			elderDefeated, lastSurfacePosition, rescueCooldownUntil, salvageRetryUntil, ruinRetryUntil
		) : this;
	}

	/**
	 * Rejects negative bits and bits above the six region bits. Because the bits are OR-ed in,
	 * discoveries only accumulate. For example, mask 3 with bits 6 gives 7. If no bit is new, the
	 * same instance is returned without a revision bump.
	 */
	public OceanProgressionData discoverRegions(int bits) {
		if (bits < 0 || (bits & ~ALL_REGIONS) != 0) throw new IllegalArgumentException("Invalid ocean region bits");
		int next = this.regionMask | bits;
		return next == this.regionMask ? this : copy(
			stageFor(next, frontMask, elderDefeated), next, frontMask, salvageKills, ruinKills,
			monumentKills, elderDefeated, lastSurfacePosition, rescueCooldownUntil, salvageRetryUntil, ruinRetryUntil
		);
	}

	/**
	 * Bad indexes and completed fronts return this, so kills after completion change nothing.
	 */
	public OceanProgressionData recordFrontKill(int index) {
		if (index < 0 || index >= 3 || hasFront(index)) return this;
		int salvage = salvageKills;
		int ruins = ruinKills;
		int monument = monumentKills;
		if (index == 0) salvage = Math.min(FRONT_TARGETS[0], salvage + 1);
		else if (index == 1) ruins = Math.min(FRONT_TARGETS[1], ruins + 1);
		else monument = Math.min(FRONT_TARGETS[2], monument + 1);
		int nextFronts = frontMask;
		int progress = switch (index) {
			case 0 -> salvage;
			case 1 -> ruins;
			default -> monument;
		};
		// The front is marked complete exactly when its counter reaches the target. For example,
		// salvage at 3 plus one kill gives 4, which equals FRONT_TARGETS[0], so bit 0 is set.
		if (progress == FRONT_TARGETS[index]) nextFronts |= 1 << index;
		return copy(
			stageFor(regionMask, nextFronts, elderDefeated), regionMask, nextFronts, salvage, ruins, monument,
			elderDefeated, lastSurfacePosition, rescueCooldownUntil, salvageRetryUntil, ruinRetryUntil
		);
	}

	/**
	 * If the masks are not yet full, the stage stays VOYAGE with the flag set; MASTERED then
	 * follows once the last region or front is completed.
	 */
	public OceanProgressionData defeatElder() {
		return elderDefeated ? this : copy(
			stageFor(regionMask, frontMask, true), regionMask, frontMask, salvageKills, ruinKills,
			monumentKills, true, lastSurfacePosition, rescueCooldownUntil, salvageRetryUntil, ruinRetryUntil
		);
	}

	public OceanProgressionData rememberSurface(BlockPos position) {
		return position.equals(lastSurfacePosition) ? this : copy(
			stage, regionMask, frontMask, salvageKills, ruinKills, monumentKills, elderDefeated,
			position, rescueCooldownUntil, salvageRetryUntil, ruinRetryUntil
		);
	}

	/**
	 * The cooldown never moves backwards, because the later time wins. A copy is made even when
	 * the value is unchanged, so revision still rises.
	 */
	public OceanProgressionData rescued(long until) {
		return copy(
			stage, regionMask, frontMask, salvageKills, ruinKills, monumentKills, elderDefeated,
			lastSurfacePosition, Math.max(until, rescueCooldownUntil), salvageRetryUntil, ruinRetryUntil
		);
	}

	/**
	 * Only fronts 0 and 1 have retry times, and any other front throws. As with rescued, the later
	 * time wins.
	 */
	public OceanProgressionData scheduleTrial(int front, long until) {
		if (front == 0) return copy(
			stage, regionMask, frontMask, salvageKills, ruinKills, monumentKills, elderDefeated,
			lastSurfacePosition, rescueCooldownUntil, Math.max(until, salvageRetryUntil), ruinRetryUntil
		);
		if (front == 1) return copy(
			stage, regionMask, frontMask, salvageKills, ruinKills, monumentKills, elderDefeated,
			lastSurfacePosition, rescueCooldownUntil, salvageRetryUntil, Math.max(until, ruinRetryUntil)
		);
		throw new IllegalArgumentException("Invalid ocean trial front");
	}

	/**
	 * Never returns DORMANT, so any change routed through here also moves a dormant record to at
	 * least VOYAGE.
	 */
	private static OceanProgressionStage stageFor(int regions, int fronts, boolean elder) {
		if (regions != ALL_REGIONS || fronts != ALL_FRONTS) return OceanProgressionStage.VOYAGE;
		return elder ? OceanProgressionStage.MASTERED : OceanProgressionStage.ATTUNED;
	}

	// Revision saturates at Long.MAX_VALUE instead of overflowing
	private OceanProgressionData copy(OceanProgressionStage nextStage, int regions, int fronts, int salvage, int ruins, int monument, boolean elder, BlockPos surface, long rescue, long salvageRetry, long ruinRetry) {
		// Every copy, including one with no changed field, raises revision by one and resets the
		// schema to current.
		return new OceanProgressionData(CURRENT_SCHEMA, nextStage, regions, fronts, salvage, ruins, monument, elder, surface, rescue, salvageRetry, ruinRetry, revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1);
	}
}

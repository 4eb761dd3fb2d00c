/*
 * Intercepts a server player's use of an item on a block and offers the click to a long chain of
 * feature handlers before vanilla sees it. Each handler takes the player, stack, hand and hit, and
 * returns either an InteractionResult, which claims the click, or null, which passes it on. The
 * first non-null result wins: later handlers are skipped and vanilla useItemOn is cancelled with
 * that result. If every handler passes, vanilla runs as if nothing had intercepted it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.air.AerialService;
import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.archaeology.FossilService;
import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.botany.ApiaryService;
import dev.braritec.rpg.industry.botany.CultivationService;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.industry.camp.CampService;
import dev.braritec.rpg.industry.draconic.DraconicStudy;
import dev.braritec.rpg.industry.drake.DrakeService;
import dev.braritec.rpg.industry.echo.EchoService;
import dev.braritec.rpg.industry.endfield.EndFieldService;
import dev.braritec.rpg.industry.fishing.AnglingService;
import dev.braritec.rpg.industry.geology.GeologyService;
import dev.braritec.rpg.industry.heraldry.HeraldryService;
import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.husbandry.HusbandryService;
import dev.braritec.rpg.industry.illager.IllagerService;
import dev.braritec.rpg.industry.investigation.InvestigationService;
import dev.braritec.rpg.industry.library.LibraryService;
import dev.braritec.rpg.industry.living.LivingRestoration;
import dev.braritec.rpg.industry.monument.MonumentService;
import dev.braritec.rpg.industry.music.BardService;
import dev.braritec.rpg.industry.naval.NavalService;
import dev.braritec.rpg.industry.naval.OceanArchiveService;
import dev.braritec.rpg.industry.naval.ShipService;
import dev.braritec.rpg.industry.pale.PaleService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.piglin.PiglinRelations;
import dev.braritec.rpg.industry.rail.StationService;
import dev.braritec.rpg.industry.reef.ReefService;
import dev.braritec.rpg.industry.rope.FenceRopes;
import dev.braritec.rpg.industry.shore.ShoreMarkers;
import dev.braritec.rpg.industry.sky.SkyService;
import dev.braritec.rpg.industry.stables.StableService;
import dev.braritec.rpg.industry.textile.TextileService;
import dev.braritec.rpg.industry.trial.TrialService;
import dev.braritec.rpg.industry.utility.UtilityService;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.industry.wildlife.WildlifeStudy;
import dev.braritec.rpg.nutrition.FreshnessRuntime;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class ExcavationToolsMixin {

	/**
	 * Injected at the head, so every handler runs before any vanilla logic in useItemOn, including
	 * block interaction and item placement.
	 */
	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void forest$fieldwork(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> ci) {
		// Runs on every block click whatever the handlers below decide, and its result is not
		// consulted, so freshness inspection never claims or blocks a click.
		FreshnessRuntime.inspect(p, hit.getBlockPos());
		// TradeRouteCampaign is consulted first, so it takes precedence over every other feature
		// for the same click.
		InteractionResult result = TradeRouteCampaign.field(p, stack, hand, hit);
		// The order of these lines sets priority: an earlier handler shadows any later one that
		// would react to the same item and block, so moving a line changes which feature wins an
		// overlapping click.
		if (result == null) result = FenceRopes.block(p, stack, hand, hit);
		if (result == null) result = UtilityService.block(p, stack, hand, hit);
		// A new feature joins by inserting another null-guarded line at the position that reflects
		// its priority; an exception thrown by any handler propagates out of useItemOn and skips
		// the rest of the chain.
		if (result == null) result = ShipService.block(p, stack, hand, hit);
		if (result == null) result = LivingRestoration.block(p, stack, hand, hit);
		if (result == null) result = MonumentService.block(p, stack, hand, hit);
		if (result == null) result = TextileService.block(p, stack, hand, hit);
		if (result == null) result = BardService.block(p, stack, hand, hit);
		if (result == null) result = ArtisanService.block(p, stack, hand, hit);
		if (result == null) result = GeologyService.block(p, stack, hand, hit);
		if (result == null) result = EndFieldService.block(p, stack, hand, hit);
		if (result == null) result = PiglinRelations.block(p, stack, hand, hit);
		if (result == null) result = OceanArchiveService.block(p, stack, hand, hit);
		if (result == null) result = PaleService.block(p, stack, hand, hit);
		if (result == null) result = EchoService.block(p, stack, hand, hit);
		if (result == null) result = TrialService.block(p, stack, hand, hit);
		if (result == null) result = IllagerService.block(p, stack, hand, hit);
		if (result == null) result = InvestigationService.block(p, stack, hand, hit);
		if (result == null) result = SkyService.block(p, stack, hand, hit);
		if (result == null) result = CampService.block(p, stack, hand, hit);
		if (result == null) result = AtlasExpedition.block(p, stack, hand, hit);
		if (result == null) result = StationService.block(p, stack, hand, hit);
		if (result == null) result = NavalService.block(p, stack, hand, hit);
		if (result == null) result = AerialService.block(p, stack, hand, hit);
		if (result == null) result = VoyageService.block(p, stack, hand, hit);
		if (result == null) result = StableService.block(p, stack, hand, hit);
		if (result == null) result = HighlandStudy.block(p, stack, hand, hit);
		if (result == null) result = AllayService.block(p, stack, hand, hit);
		if (result == null) result = PetService.block(p, stack, hand, hit);
		// Some handlers are named use rather than block, but all follow the same rule that null
		// means pass.
		if (result == null) result = WildlifeStudy.use(p, stack, hand, hit);
		if (result == null) result = ShoreMarkers.use(p, stack, hand, hit);
		if (result == null) result = ReefService.use(p, stack, hand, hit);
		if (result == null) result = AnglingService.use(p, stack, hand, hit);
		if (result == null) result = HusbandryService.block(p, stack, hand, hit);
		if (result == null) result = CultivationService.use(p, stack, hand, hit);
		if (result == null) result = ApiaryService.use(p, stack, hand, hit);
		if (result == null) result = GardenService.use(p, stack, hand, hit);
		if (result == null) result = ArtService.use(p, stack, hand, hit);
		if (result == null) result = LibraryService.use(p, stack, hand, hit);
		if (result == null) result = HeraldryService.use(p, stack, hand, hit);
		if (result == null) result = DrakeService.block(p, stack, hand, hit);
		if (result == null) result = DraconicStudy.use(p, stack, hand, hit);
		if (result == null) result = FossilService.use(p, stack, hand, hit);
		if (result == null) result = PotteryService.use(p, stack, hand, hit);
		// ExcavationService comes last, so its tool handling applies only when no other feature
		// claimed the click.
		if (result == null) result = ExcavationService.use(p, stack, hand, hit);
		// A null result leaves the callback untouched and vanilla continues, while any non-null
		// value cancels vanilla, even a pass or fail result.
		if (result != null) ci.setReturnValue(result);
	}
}

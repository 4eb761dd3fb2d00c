/*
 * Builds a written book that reports on one profession service for a player. create assembles a
 * single text component in a fixed order: a header with the player's name, dimension and block
 * position, then the service name, trade actions and job description. Next comes a section chosen
 * by the service's document key, then extra records that depend on the service level, and finally
 * a work count. The text is flattened to plain text, split into pages and signed with the player's
 * name. Custom data tags then tie the book to the service id, the owner UUID, a random token and
 * the work count at the moment of writing.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.atlas.AtlasJournal;
import dev.braritec.rpg.industry.botany.ApiaryService;
import dev.braritec.rpg.industry.botany.CultivationService;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.industry.fishing.AnglingService;
import dev.braritec.rpg.industry.husbandry.HusbandryService;
import dev.braritec.rpg.industry.investigation.InvestigationService;
import dev.braritec.rpg.industry.investigation.InvestigationState;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.industry.pets.PetData;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.reef.ReefService;
import dev.braritec.rpg.industry.sky.SkyService;
import dev.braritec.rpg.industry.stables.StableService;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.industry.wildlife.WildlifeStudy;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ProfessionDocuments {
    /**
     * Reads live player, world and economy state on every call and caches nothing, so two books
     * written at different times can differ; the returned stack is new, and placing it is the
     * caller's job.
     */
    public static ItemStack create(ServerPlayer p, ProfessionServices.Service service) {
        // copy() yields a MutableComponent that the appends below can extend; the header takes the
        // name, dimension identifier and the integer block coordinates.
        MutableComponent body = ProfessionMenu.text(
                "document_header",
                p.getName(),
                p.level().dimension().identifier().toString(),
                p.blockPosition().getX(),
                p.blockPosition().getY(),
                p.blockPosition().getZ()
        ).copy();
        body.append("\n").append(ProfessionMenu.text("service." + service.id())).append("\n")
                .append(ProfessionMenu.text("actions." + service.trade())).append("\n")
                .append(ProfessionJobs.description(p, service.profession())).append("\n");
        // Document keys are matched as strings, and several keys share one branch; any key not
        // listed falls through to default, which shows a translated hint keyed "document_use."
        // plus the document key.
        switch (service.document()) {
            case "basic_report" -> {
                // Only trades with a positive work count get a line, so a player with no recorded
                // work gets nothing in this section.
                for (Profession trade : Profession.values()) {
                    long count = ProfessionEvidence.count(p, trade);
                    if (count > 0) {
                        body.append(Component.translatable(trade.translationKey())).append(": ").append(ProfessionMenu.text("work_record", count)).append("\n");
                    }
                }
            }
            case "market" -> {
                var economy = CivicState.get(p.level().getServer());
                body.append(ProfessionMenu.text("account_record", economy.balance(p.getStringUUID()))).append("\n");
                // Keeps auctions where the player is the seller or the bidder, in the order the
                // auctions() stream yields them, and caps the list at 32 entries to keep the book
                // bounded.
                for (var auction : economy.auctions().stream()
                        .filter(a -> a.seller().equals(p.getStringUUID()) || a.bidder().equals(p.getStringUUID()))
                        .limit(32).toList()) {
                    body.append(ProfessionMenu.text(
                            "auction_record",
                            auction.id(),
                            auction.item().getHoverName(),
                            auction.item().getCount(),
                            auction.bid(),
                            auction.closed()
                    )).append("\n");
                }
                var order = VillageCommissionState.get(p.level().getServer())
                        .active(p.getStringUUID());
                // active may return null when the player holds no commission; in that case no
                // contract line is added.
                if (order != null) {
                    body.append(ProfessionMenu.text(
                            "contract_record",
                            order.typeId(),
                            order.progress(),
                            order.target(),
                            order.villageKey()
                    ));
                }
            }
            case "rescue" -> {
                body.append(ProfessionMenu.text("medical_record", ProfessionEvidence.count(p, Profession.MEDICINE)));
                // Candidates are living entities inside the player's box grown by 12 blocks that
                // are alive, below full health and in line of sight; at most 8 are listed, with
                // health rounded to whole numbers.
                for (var patient : p.level().getEntitiesOfClass(
                        LivingEntity.class,
                        p.getBoundingBox().inflate(12),
                        entity -> entity.isAlive()
                                && entity.getHealth() < entity.getMaxHealth()
                                && p.hasLineOfSight(entity)
                ).stream().limit(8).toList()) {
                    body.append("\n").append(ProfessionMenu.text(
                            "patient_record",
                            patient.getName(),
                            Math.round(patient.getHealth()),
                            Math.round(patient.getMaxHealth()),
                            WoundedService.down(patient)
                    ));
                }
                body.append("\n").append(ProfessionMenu.text("document_use.rescue"));
            }
            // Each of these branches appends a journal that the named service builds on its own.
            case "sky", "calendar" -> body.append(SkyService.journal(p));
            // The integer passed to archive differs between branches (3, 2, 1, 5, 0), and keys
            // grouped on one line share the same value.
            case "fossils" -> body.append(LibraryDocuments.archive(p, 3));
            case "archaeology", "ceramics" -> body.append(LibraryDocuments.archive(p, 2));
            case "garden" -> body.append(GardenService.journal(p)).append(LibraryDocuments.archive(p, 1));
            case "apiary" -> body.append(ApiaryService.journal(p));
            case "crop_plan" -> body.append(CultivationService.journal(p));
            case "heraldry", "gallery" -> body.append(LibraryDocuments.archive(p, 5));
            case "expedition", "resonance", "report", "catalogue" -> body.append(LibraryDocuments.archive(p, 0));
            case "field_map", "route", "vessel", "flight", "dive", "salvage" -> {
                // Appends the voyage journal for kinds 0, 1 and 2, each on its own line.
                for (int kind = 0; kind < 3; kind++) {
                    body.append(VoyageService.journal(p, kind)).append("\n");
                }
                // Both hands are checked, so an atlas in either hand adds its points, and atlases
                // in both hands add both lists.
                for (ItemStack stack : List.of(p.getMainHandItem(), p.getOffhandItem())) {
                    if (AtlasExpedition.atlas(stack)) {
                        AtlasJournal j = AtlasJournal.read(stack);
                        for (AtlasJournal.Point point : j.points()) {
                            body.append(Component.literal(
                                    point.name() + ": " + point.dimension() + " "
                                            + point.x() + "," + point.y() + "," + point.z()
                                            + " " + point.note() + "\n"
                            ));
                        }
                    }
                }
            }
            case "manifest", "caravan" -> {
                body.append(StableService.route(p)).append("\n");
                // Copying into a TreeMap sorts the outputs by item id, so the listing order is
                // stable whatever the order of the source map.
                for (Map.Entry<String, Integer> e : new TreeMap<>(service.outputs()).entrySet()) {
                    body.append(ProfessionMenu.text(
                            "output",
                            e.getValue(),
                            ProfessionServices.item(e.getKey()).getDefaultInstance().getHoverName()
                    )).append("\n");
                }
                body.append(ProfessionMenu.text("manifest_use"));
            }
            case "case" -> {
                // Checks case slots 0 to 3 for this player and skips the empty (null) ones; the
                // anchor is a packed long that BlockPos.of decodes for display.
                for (int k = 0; k < 4; k++) {
                    InvestigationState.Case c =
                            InvestigationService.state(p).get(p.getUUID(), k);
                    if (c != null) {
                        body.append(Component.literal(
                                c.dimension() + " · "
                                        + BlockPos.of(c.anchor()) + " · "
                                        + c.clues() + "/3 · " + c.complete() + "\n"
                        ));
                    }
                }
                body.append(ProfessionMenu.text("case_use"));
            }
            case "enchantment" -> {
                body.append(StudyService.journal(p)).append("\n");
                // Compatibility is always judged against the main-hand item, even though the loop
                // below also reports the offhand.
                for (Holder<Enchantment> e : StudyService.catalog(p)) {
                    body.append(e.value().description()).append("\n")
                            .append(StudyService.compatibility(p.getMainHandItem(), e)).append("\n");
                }
                for (ItemStack stack : List.of(p.getMainHandItem(), p.getOffhandItem())) {
                    if (!stack.isEmpty()) {
                        body.append(stack.getHoverName()).append("\n")
                                .append(Component.literal(stack.getEnchantments().toString())).append("\n");
                    }
                }
                body.append(ProfessionMenu.text("enchantment_use"));
            }
            case "aquarium" -> body.append(AnglingService.journal(p)).append("\n").append(ReefService.journal(p));
            case "wildlife" -> body.append(WildlifeStudy.journal(p));
            case "settlement" -> body.append(CivicCommunityService.journal(p));
            case "herd" -> {
                // Lists up to 6 animals within 12 blocks that HusbandryService.mayInspect allows
                // this player to inspect.
                for (Animal animal : p.level().getEntitiesOfClass(
                        Animal.class,
                        p.getBoundingBox().inflate(12),
                        a -> HusbandryService.mayInspect(p, a)
                ).stream().limit(6).toList()) {
                    body.append(HusbandryService.pedigree(animal)).append("\n");
                }
            }
            case "companion" -> {
                // Lists up to 8 nearby pets, joining the mode, activity and home of each PetData
                // with separators, then appends the stable route.
                for (TamableAnimal animal : PetService.nearby(p).stream().limit(8).toList()) {
                    PetData record = PetData.of(animal);
                    body.append(animal.getName()).append(" · ").append(Component.literal(
                            record.mode + " · " + record.activity + " · "
                                    + record.home
                    )).append("\n");
                }
                body.append(StableService.route(p));
            }
            case "score", "concert" -> {
                BardScore score = BardScore.read(p.getMainHandItem());
                // read returns null when the main-hand item carries no score, and then a usage
                // hint is shown instead.
                if (score != null) {
                    body.append(score.description());
                } else {
                    body.append(ProfessionMenu.text("music_use"));
                }
            }
            default -> body.append(ProfessionMenu.text("document_use." + service.document()));
        }
        // Both thresholds are inclusive; at 30 or above the book adds learned level and
        // experience, and at 50 or above it also lists every service of the trade, this one
        // included.
        if (service.level() >= 30) {
            body.append("\n").append(ProfessionMenu.text(
                    "progress_record",
                    Component.translatable(service.profession().translationKey()),
                    ProfessionWork.data(p).learnedLevel(service.profession()),
                    ProfessionWork.data(p).experience(service.profession())
            ));
        }
        if (service.level() >= 50) {
            for (ProfessionServices.Service plan : ProfessionServices.forTrade(service.profession())) {
                body.append("\n").append(ProfessionMenu.text("service." + plan.id())).append("\n")
                        .append(ProfessionServices.description(p, plan));
            }
        }
        // The work count always closes the body, whichever branch ran.
        body.append("\n").append(ProfessionMenu.text(
                "work_record",
                ProfessionEvidence.count(p, service.profession())
        ));
        // The title is the service name flattened to plain text for this player; the body goes
        // through the same flattening before it is split into pages.
        String title = LibraryDocuments.plain(p, ProfessionMenu.text("service." + service.id()));
        ItemStack result = LibraryDocuments.book(
                title,
                p.getName().getString(),
                LibraryDocuments.pages(LibraryDocuments.plain(p, body)),
                0
        );
        // The tags are written after the book is built; a fresh random UUID on each call makes
        // every copy's tag set distinct even when the same document is written twice in a row.
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> {
            tag.putString("forest_profession_document", service.id());
            tag.putString("forest_document_owner", p.getStringUUID());
            tag.putString("forest_document_token", UUID.randomUUID().toString());
            tag.putLong("forest_document_work", ProfessionEvidence.count(p, service.profession()));
        });
        return result;
    }

    private ProfessionDocuments() {
    }
}

/*
 * Registers, on the client, which screen opens for each menu type. Dedicated menus are mapped one
 * by one. The shared definitions in FunctionMenus.ALL are dispatched by family: several families
 * share a screen, and any unmatched family falls back to FieldworkScreen. Lambdas replace
 * constructor references where a screen needs the definition or takes fewer arguments.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.cargo.CargoMenu;
import dev.braritec.rpg.industry.drake.DrakeMenu;
import dev.braritec.rpg.industry.finance.BankMenu;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.forging.MaterialThermalMenu;
import dev.braritec.rpg.industry.guild.GuildMenu;
import dev.braritec.rpg.industry.household.HouseholdMenu;
import dev.braritec.rpg.industry.jewelry.JewelryMenu;
import dev.braritec.rpg.industry.origin.OriginMenu;
import dev.braritec.rpg.industry.spirit.SpiritMenu;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.diplomacy.TreatyMenu;
import dev.braritec.rpg.settlement.faction.FactionMenu;
import dev.braritec.rpg.settlement.justice.JusticeMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public final class FunctionScreens {
    public static void register() {
        // Every material station family except ANVIL gets the thermal screen, and no registration
        // is made here for the anvil family.
        for (MaterialStations.Family family : MaterialStations.Family.values()) if (family != MaterialStations.Family.ANVIL)
            MenuScreens.register(MaterialThermalMenu.type(family), MaterialThermalScreen::new);
        MenuScreens.register(SpiritMenu.type(), SpiritScreen::new);
        MenuScreens.register(DrakeMenu.type(), DrakeScreen::new);
        MenuScreens.register(JusticeMenu.type(), JusticeScreen::new);
        MenuScreens.register(TreatyMenu.type(), TreatyScreen::new);
        MenuScreens.register(BankMenu.type(), BankScreen::new);
        MenuScreens.register(CargoMenu.type(), CargoScreen::new);
        MenuScreens.register(OriginMenu.type(), OriginScreen::new);
        MenuScreens.register(HouseholdMenu.type(), HouseholdScreen::new);
        MenuScreens.register(GuildMenu.type(), GuildDeskScreen::new);
        MenuScreens.register(FactionMenu.type(), FactionScreen::new);
        MenuScreens.register(JewelryMenu.type(), JewelryScreen::new);
        for (FunctionMenus.Definition d : FunctionMenus.ALL) {
            // Lambdas that use d capture the current definition, so each registered type builds
            // its screen with its own definition.
            MenuType<ChestMenu> type = FunctionMenus.type(d); switch (d.family()) {
                case RITUAL -> MenuScreens.register(type, RitualScreen::new); case WEATHER -> MenuScreens.register(type, WeatherScreen::new);
                case OATHS -> MenuScreens.register(type, OathScreen::new); case WAVES -> MenuScreens.register(type, WavePreparationScreen::new); case COLONY -> MenuScreens.register(type, ColonyScreen::new);
                // BasePanelScreen receives only the menu, and the inventory and title are
                // ignored.
                case BASE -> MenuScreens.register(type, (menu, inv, title) -> new BasePanelScreen(menu)); case SCROLL -> MenuScreens.register(type, ScrollInscriptionScreen::new);
                case FREIGHT -> MenuScreens.register(type, FreightScreen::new); case SPELL -> MenuScreens.register(type, (menu, inv, title) -> new SpellInscriptionScreen(menu, inv, title, d));
                case MACHINE -> MenuScreens.register(type, (menu, inv, title) -> new AffinityWorkshopScreen(menu, inv, title, d)); case TAILORING -> MenuScreens.register(type, TailoringScreen::new);
                // MILL serves two screens: the definition with id screw_press opens PressScreen,
                // and every other mill opens MillScreen.
                case MILL -> MenuScreens.register(type, (menu, inv, title) -> d.id().equals("screw_press") ? new PressScreen(menu, inv, title) : new MillScreen(menu, inv, title));
                case RAM -> MenuScreens.register(type, RamScreen::new); case CATAPULT -> MenuScreens.register(type, CatapultScreen::new);
                case BALLISTA -> MenuScreens.register(type, BallistaScreen::new); case TURRET -> MenuScreens.register(type, TurretScreen::new);
                case RUNIC_INSCRIPTION -> MenuScreens.register(type, RuneInscriptionScreen::new); case MATURATION -> MenuScreens.register(type, FermentScreen::new);
                case REDSTONE -> MenuScreens.register(type, RedstoneDeviceScreen::new); case QUIVER -> MenuScreens.register(type, (menu, inv, title) -> new QuiverScreen(menu, inv, title, d));
                case SCORE -> MenuScreens.register(type, (menu, inv, title) -> new MusicCompositionScreen(menu, inv, title, d));
                case TRADE -> MenuScreens.register(type, (menu, inv, title) -> new SafeExchangeScreen(menu, inv, title, d));
                case MANIFEST -> MenuScreens.register(type, (menu, inv, title) -> new CargoManifestScreen(menu, inv, title, d));
                case PROFESSION -> MenuScreens.register(type, (menu, inv, title) -> new ProfessionDeskScreen(menu, inv, title, d));
                // Companion, command and caravan definitions all open CompanionOrdersScreen, which
                // receives the definition as its last argument.
                case COMPANION, COMMAND, CARAVAN -> MenuScreens.register(type, (menu, inv, title) -> new CompanionOrdersScreen(menu, inv, title, d));
                // Pottery, heraldry, gallery and wardrobe share CulturalWorkbenchScreen, which is
                // also given the definition.
                case POTTERY, HERALDRY, GALLERY, WARDROBE -> MenuScreens.register(type, (menu, inv, title) -> new CulturalWorkbenchScreen(menu, inv, title, d));
                // Any family without its own case opens FieldworkScreen with its definition.
                default -> MenuScreens.register(type, (menu, inv, title) -> new FieldworkScreen(menu, inv, title, d));
            }
        }
    }
    /**
     * The private constructor prevents instances, since the class only provides the static
     * register method.
     */
    private FunctionScreens() { }
}

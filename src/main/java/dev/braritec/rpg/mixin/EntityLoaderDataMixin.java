/*
 * Keeps an entity's mod data readable across two loader formats. On load it reads the ForgeData
 * tag, a schema stamp and the Fabric attachments tag, and converts Forge-side data into
 * attachments when the stamp or the data marks it as Forge. Entries in the braritec_rpg
 * namespace with no registered persistent type are held in memory and written back on save. On
 * save it rebuilds ForgeData from this mod's attachments plus those held entries, stores every
 * persistent attachment, and stamps the output as schema 1 from Fabric.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.compat.LoaderEntityData;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, priority = 900)
abstract class EntityLoaderDataMixin {
	/**
	 * A non-empty value here makes a stamp-less save count as Forge, and it keeps ForgeData being
	 * written on later saves.
	 */
	@Unique private net.minecraft.nbt.CompoundTag forest$forgeData = new net.minecraft.nbt.CompoundTag();
	@Unique private net.minecraft.nbt.CompoundTag forest$unknownAttachments = new net.minecraft.nbt.CompoundTag();

	@Inject(method = "load", at = @At("TAIL"))
	private void forest$import(ValueInput input, CallbackInfo ci) {
		this.forest$forgeData = input.read("ForgeData", net.minecraft.nbt.CompoundTag.CODEC)
			.orElseGet(net.minecraft.nbt.CompoundTag::new).copy();
		net.minecraft.nbt.CompoundTag stamp = input.read("braritec_rpg:loader_entity_data", net.minecraft.nbt.CompoundTag.CODEC)
			.orElseGet(net.minecraft.nbt.CompoundTag::new);
		// A missing stamp is accepted, but a stamp with any schema other than 1 aborts loading the
		// entity.
		if (!stamp.isEmpty() && stamp.getIntOr("schema", 0) != 1) {
			throw new IllegalStateException("Unknown Forest loader data schema");
		}
		var saved = input.read("fabric:attachments", net.minecraft.nbt.CompoundTag.CODEC)
			.orElseGet(net.minecraft.nbt.CompoundTag::new);
		// The stamp's loader decides first; without a stamp, non-empty ForgeData means Forge and
		// empty ForgeData means Fabric.
		boolean other = stamp.getStringOr("loader", this.forest$forgeData.isEmpty() ? "fabric" : "forge").equals("forge");
		var imported = other ? LoaderEntityData.toFabric(this.forest$forgeData, saved) : saved;
		this.forest$unknownAttachments = new net.minecraft.nbt.CompoundTag();
		for (String key : imported.keySet()) {
			Identifier id = Identifier.tryParse(key);
			// Keys that fail to parse or belong to another namespace are skipped here: they are
			// neither attached nor held.
			if (id == null || !id.getNamespace().equals("braritec_rpg")) continue;
			net.fabricmc.fabric.api.attachment.v1.AttachmentType<?> type =
					net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl.get(id);
			// Registered persistent types are attached only for Forge-origin data. Unregistered or
			// non-persistent entries are copied aside for re-export.
			if (type != null && type.isPersistent()) {
				if (other) forest$attach(type, imported.get(key));
			} else this.forest$unknownAttachments.put(key, imported.get(key).copy());
		}
	}

	/**
	 * Decodes with the type's persistence codec, and a decode failure throws from getOrThrow.
	 */
	@Unique
	private <T> void forest$attach(net.fabricmc.fabric.api.attachment.v1.AttachmentType<T> type, net.minecraft.nbt.Tag saved) {
		((net.fabricmc.fabric.impl.attachment.AttachmentTargetImpl) this).setAttached(type,
				type.persistenceCodec().parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).getOrThrow());
	}

	@Unique
	private <T> void forest$encode(net.minecraft.nbt.CompoundTag data, net.fabricmc.fabric.api.attachment.v1.AttachmentType<T> type, Object value) {
		data.put(type.identifier().toString(), type.persistenceCodec()
				.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, (T) value).getOrThrow());
	}

	@Inject(method = "saveWithoutId", at = @At("TAIL"))
	private void forest$export(ValueOutput output, CallbackInfo ci) {
		// Starts from the held entries, then adds this mod's persistent attachments under their
		// identifier strings, overwriting any held entry that has the same key.
		var canonical = this.forest$unknownAttachments.copy();
		var nativeAttachments = ((net.fabricmc.fabric.impl.attachment.AttachmentTargetImpl) this).fabric_getAttachments();
		if (nativeAttachments != null) nativeAttachments.forEach((type, value) -> {
			if (type.isPersistent() && type.identifier().getNamespace()
					.equals("braritec_rpg")) forest$encode(canonical, type, value);
		});
		// An entity with no such data and no ForgeData leaves the output untouched, so no stamp is
		// written for it.
		if (canonical.isEmpty() && this.forest$forgeData.isEmpty()) return;

		this.forest$forgeData = LoaderEntityData.toForge(canonical, this.forest$forgeData);
		output.store("ForgeData", net.minecraft.nbt.CompoundTag.CODEC, this.forest$forgeData);
		var all = new net.minecraft.nbt.CompoundTag();
		// Collects persistent attachments of every namespace, then adds the held entries on top.
		if (nativeAttachments != null) nativeAttachments.forEach((type, value) -> {
			if (type.isPersistent()) forest$encode(all, type, value);
		});
		this.forest$unknownAttachments.keySet().forEach(key -> all.put(key, this.forest$unknownAttachments.get(key).copy()));
		output.store("fabric:attachments", net.minecraft.nbt.CompoundTag.CODEC, all);
		var stamp = new net.minecraft.nbt.CompoundTag();
		stamp.putInt("schema", 1);
		stamp.putString("loader", "fabric");
		output.store("braritec_rpg:loader_entity_data", net.minecraft.nbt.CompoundTag.CODEC, stamp);
	}
}

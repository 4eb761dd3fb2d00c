/*
 * Holds one immutable loan, persisted through CODEC, whose decoding runs the validating
 * constructor so bad stored data throws. Stage 0 is an open loan holding its collateral, while
 * stages 1 and 2 are closed and hold none. close moves an open loan to either closed stage.
 */
package dev.braritec.rpg.industry.finance;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;

public record FinanceLoan(UUID id, UUID borrower, String bank, int principal, int fee,
        long created, int stage, ItemStack collateral) {
    public static final Codec<FinanceLoan> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(UUIDUtil.CODEC.fieldOf("id").forGetter(FinanceLoan::id),
                    UUIDUtil.CODEC.fieldOf("borrower").forGetter(FinanceLoan::borrower),
                    Codec.STRING.fieldOf("bank").forGetter(FinanceLoan::bank),
                    Codec.INT.fieldOf("principal").forGetter(FinanceLoan::principal),
                    Codec.INT.fieldOf("fee").forGetter(FinanceLoan::fee),
                    Codec.LONG.fieldOf("created").forGetter(FinanceLoan::created),
                    Codec.INT.fieldOf("stage").forGetter(FinanceLoan::stage),
                    ItemStack.OPTIONAL_CODEC.fieldOf("collateral")
                            .forGetter(FinanceLoan::collateral))
                    .apply(instance, FinanceLoan::new));

    public FinanceLoan {
        // principal runs 1..512 and fee 1..128, so debt tops out at 640; stage 0 needs non-empty
        // collateral and stages 1-2 need it empty.
        if (id == null || borrower == null || bank == null || bank.isBlank()
                || bank.length() > 320 || principal < 1 || principal > 512
                || fee < 1 || fee > 128 || created < 0 || stage < 0 || stage > 2
                || collateral == null || stage == 0 && collateral.isEmpty()
                || stage > 0 && !collateral.isEmpty()) {
            throw new IllegalArgumentException("Bank loan receipt");
        }
        // Collateral is copied in here and again on every read, so callers never hold the stored
        // stack.
        collateral = collateral.copy();
    }

    @Override public ItemStack collateral() { return collateral.copy(); }
    /**
     * Principal 64 with fee 7 gives a debt of 71.
     */
    public int debt() { return principal + fee; }

    public FinanceLoan close(int closing) {
        // Only an open loan can close, and only to stage 1 or 2; the result drops the collateral
        // while this record stays unchanged.
        if (stage != 0 || closing < 1 || closing > 2) throw new IllegalStateException("Loan already closed");
        return new FinanceLoan(id, borrower, bank, principal, fee, created,
                closing, ItemStack.EMPTY);
    }
}

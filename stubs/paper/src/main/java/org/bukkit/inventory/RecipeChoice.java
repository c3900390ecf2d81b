// Stand-in for the Paper API (not the real Paper): what an ingredient slot of a recipe accepts.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    /** An item that shows the choice. */
    ItemStack getItemStack();

    RecipeChoice clone();

    @Override
    boolean test(ItemStack stack);

    /** Any item of one of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        public MaterialChoice(List<Material> choices) {
            // Bukkit also rejects an air material here, which this stub lets through.
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.copyOf(choices);
        }

        @Override
        public ItemStack getItemStack() {
            return new ItemStack(choices.get(0));
        }

        @Override
        public boolean test(ItemStack stack) {
            return stack != null && choices.contains(stack.getType());
        }

        @Override
        public MaterialChoice clone() {
            return new MaterialChoice(choices);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MaterialChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }

    /** Items similar to one of the given items (same type and meta). */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            this(List.of(choices));
        }

        public ExactChoice(List<ItemStack> choices) {
            // Bukkit also rejects an air item here, which this stub lets through.
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = choices.stream().map(ItemStack::clone).toList();
        }

        @Override
        public ItemStack getItemStack() {
            ItemStack stack = choices.get(0).clone();
            // Bukkit marks a multi-choice copy with a wildcard durability instead, while this stub
            // only resets the amount.
            if (choices.size() > 1) stack.setAmount(1);
            return stack;
        }

        @Override
        public boolean test(ItemStack stack) {
            return choices.stream().anyMatch(choice -> choice.isSimilar(stack));
        }

        @Override
        public ExactChoice clone() {
            return new ExactChoice(choices);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExactChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }
}

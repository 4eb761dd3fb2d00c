// Stand-in for brigadier's Suggestions: the completions collected for one position of a command line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        // Unlike brigadier, merged suggestions keep their own starts instead of being widened to
        // one shared range.
        for (Suggestions s : all) for (Suggestion one : s.list) unique.putIfAbsent(one.getStart() + ":" + one.getText(), one);
        List<Suggestion> out = new ArrayList<>(unique.values());
        out.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(out);
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}

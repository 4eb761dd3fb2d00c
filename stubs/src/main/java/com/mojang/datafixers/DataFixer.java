// Stand-in for DataFixerUpper's DataFixer: what a server hands its chunk cache to update old data.
package com.mojang.datafixers;

public interface DataFixer {
}

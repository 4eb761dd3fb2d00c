// Stand-in for brigadier's CommandExceptionType: marks the kinds of command syntax errors.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

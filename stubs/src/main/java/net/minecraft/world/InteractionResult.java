// Stand-in for Minecraft's InteractionResult (the game is not available here): pass, fail, or a
// success that says who swings the arm.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Pass, InteractionResult.Fail {
    Success SUCCESS = new Success(SwingSource.CLIENT);
    Success CONSUME = new Success(SwingSource.NONE);
    InteractionResult PASS = new Pass();
    InteractionResult FAIL = new Fail();

    enum SwingSource {
        NONE, CLIENT, SERVER, PREDICTED
    }

    record Success(SwingSource swingSource) implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record Fail() implements InteractionResult {
    }
}

package go.mob.gojni;

public final class R {
}

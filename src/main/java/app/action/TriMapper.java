package app.action;

public interface TriMapper<P1, P2, P3, R> {
    R apply(P1 t1, P2 t2, P3 t3);
}

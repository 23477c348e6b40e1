package app.action;

public interface BiMapper<P1, P2, R> {
    R apply(P1 t1, P2 t2);
}

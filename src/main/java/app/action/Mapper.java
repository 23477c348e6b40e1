package app.action;

public interface Mapper<P, R> {
    R apply(P t);
}

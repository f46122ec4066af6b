// Stand-in for the XAM host engine (not the maker's code): the type of an operation's operator.
package nl.veltetra.xam.engine;

public interface Operator {
}

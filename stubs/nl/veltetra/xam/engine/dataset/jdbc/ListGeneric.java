// Stand-in for the XAM host engine (not the maker's code): runs an operation and builds one T per row,
// each @Column field filled from the column of that name. T is taken from the subclass's generic
// superclass, so it is used as new ListGeneric<T>(operation) {}.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;

public abstract class ListGeneric<T> {
    private final Operation iOperation;

    public ListGeneric(Operation pOperation) {
        iOperation = pOperation;
    }

    @SuppressWarnings("unchecked")
    public List<T> execute() throws OperationException {
        Class<T> lType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        List<T> lList = new ArrayList<>();
        try {
            ResultSet lRows = iOperation.executeAsResultset();
            while (lRows.next()) {
                T lObject = lType.getDeclaredConstructor().newInstance();
                for (Field lField : lType.getDeclaredFields()) {
                    Column lColumn = lField.getAnnotation(Column.class);
                    if (lColumn == null) {
                        continue;
                    }
                    lField.setAccessible(true);
                    if (lField.getType() == long.class) {
                        lField.setLong(lObject, lRows.getLong(lColumn.name()));
                    } else if (lField.getType() == double.class) {
                        lField.setDouble(lObject, lRows.getDouble(lColumn.name()));
                    } else {
                        lField.set(lObject, lRows.getObject(lColumn.name()));
                    }
                }
                lList.add(lObject);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new OperationException("Error building " + lType.getSimpleName() + " list: " + e.getMessage(), e);
        }
        return lList;
    }
}

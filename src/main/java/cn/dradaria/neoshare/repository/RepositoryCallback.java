package cn.dradaria.neoshare.repository;

/**
 * The repositories' {@link DataCallback}, under the name that callers which also import
 * cn.dradaria.neoshare.database.DataCallback use.
 */
public interface RepositoryCallback<T> extends DataCallback<T> {
}

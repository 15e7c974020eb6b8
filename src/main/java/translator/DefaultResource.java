package translator;

/**
 * A resource of the editor that shows in a tab of the TabView and answers the Resources menu.
 */
public abstract class DefaultResource {

    public abstract void setMainView(MainView mainView);

    public abstract void search(String key, String rep);

    public abstract void closeResource();

    public abstract void minusResource();

    public abstract void plusResource();
}

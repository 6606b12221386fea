package viewmodel;

import androidx.lifecycle.ViewModel;

import app.config.Url;
import app.environment.EnvironmentRepository;
import app.net.SessionHolder;

/** Applies the selected site environment to the app's site addresses. */
public class EnvironmentViewModel extends ViewModel {
    private final EnvironmentRepository repository;

    /** @param repository where the selected environment is stored */
    public EnvironmentViewModel(EnvironmentRepository repository) {
        this.repository = repository;
    }

    /** Points the site base URL (SessionHolder, Url.MainPage) at the current environment. */
    public void loadEnvironment() {
        String url = repository.getCurrent().getUrl();
        SessionHolder.BASE_URL = url;
        SessionHolder.defaultBaseUrl = url;
        SessionHolder.overrideBaseUrl = url;
        Url.MainPage = url;
    }
}

package viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.environment.EnvironmentRepository;

/** Builds EnvironmentViewModel over the given environment repository. */
public class EnvironmentViewModelFactory implements ViewModelProvider.Factory {
    private final EnvironmentRepository repository;

    /** @param repository where the selected environment is stored */
    public EnvironmentViewModelFactory(EnvironmentRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new EnvironmentViewModel(repository);
    }
}

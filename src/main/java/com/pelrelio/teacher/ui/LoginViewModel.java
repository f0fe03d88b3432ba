/*
 * Declares an empty ViewModel that LoginFragment and RegisterFragment both request.
 */
package com.pelrelio.teacher.ui;

import androidx.lifecycle.ViewModel;

public class LoginViewModel extends ViewModel {
}

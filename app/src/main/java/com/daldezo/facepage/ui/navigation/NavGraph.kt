/*
 * Wires the app's four screens into one Compose navigation graph that starts at the project list.
 * Each destination creates its ViewModel with viewModel() and gives its screen navigation
 * callbacks instead of the controller, so screens never move between destinations themselves.
 * Three routes carry a Long projectId path argument: the list opens the detail or the picker, the
 * detail opens the picker or the collage, and back actions pop the stack.
 */
package com.daldezo.facepage.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.daldezo.facepage.ui.screens.CollageScreen
import com.daldezo.facepage.ui.screens.ContactPickerScreen
import com.daldezo.facepage.ui.screens.ProjectDetailScreen
import com.daldezo.facepage.ui.screens.ProjectListScreen
import com.daldezo.facepage.ui.viewmodel.ContactPickerViewModel
import com.daldezo.facepage.ui.viewmodel.ProjectDetailViewModel
import com.daldezo.facepage.ui.viewmodel.ProjectListViewModel

@Composable
fun FacePageNavGraph(navController: NavHostController) {
    // "projects" is the start destination and so sits at the bottom of the back stack; the
    // picker's finish logic compares against this exact string, so renaming the route means
    // changing both places.
    NavHost(navController = navController, startDestination = "projects") {
        composable("projects") {
            val vm: ProjectListViewModel = viewModel()
            ProjectListScreen(
                viewModel = vm,
                onProjectClick = { navController.navigate(Routes.projectDetail(it)) },
                onNewProject = { projectId ->
                    navController.navigate(Routes.contactPicker(projectId))
                },
            )
        }

        composable(
            "project/{projectId}",
            arguments = listOf(navArgument("projectId") { type = NavType.LongType }),
        ) {
            val vm: ProjectDetailViewModel = viewModel()
            ProjectDetailScreen(
                viewModel = vm,
                onAddContacts = { projectId ->
                    navController.navigate(Routes.contactPicker(projectId))
                },
                onTryCollage = { projectId ->
                    navController.navigate(Routes.collage(projectId))
                },
                onBack = { navController.popBackStack() },
            )
        }

        // If the entry carries no arguments, projectId falls back to 0L, and the picker receives
        // that value unchanged.
        composable(
            "picker/{projectId}",
            arguments = listOf(navArgument("projectId") { type = NavType.LongType }),
        ) { backStackEntry ->
            val projectId = backStackEntry.arguments?.getLong("projectId") ?: 0L
            val vm: ContactPickerViewModel = viewModel()
            ContactPickerScreen(
                viewModel = vm,
                projectId = projectId,
                onStartProject = {
                    // Pop the picker; if that lands on the project list, open the project detail
                    navController.popBackStack()
                    val currentRoute = navController.currentBackStackEntry?.destination?.route
                    if (currentRoute == "projects") {
                        // Example: list, then picker(5); popping leaves "projects" on top, so
                        // detail 5 is pushed. From detail 5, then picker(5), popping already
                        // returns to detail 5 and nothing is pushed, avoiding a duplicate detail
                        // entry.
                        navController.navigate(Routes.projectDetail(projectId))
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }

        composable(
            "collage/{projectId}",
            arguments = listOf(navArgument("projectId") { type = NavType.LongType }),
        ) {
            // ViewModels are scoped to their nav back stack entry, so this new entry gets a fresh VM
            val vm: ProjectDetailViewModel = viewModel()
            // Back pops only the collage entry, returning to the detail screen, the only
            // destination here that opens the collage.
            CollageScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
            )
        }
    }
}

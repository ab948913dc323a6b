package io.zaltabex.domain.model.project

data class Project(val name: String)

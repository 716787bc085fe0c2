package online.selvira.app.model
